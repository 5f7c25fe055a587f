/*
 * One test a job of the addon, run as a user runs it: the stand-in server starts on a fresh
 * server folder with the packaged jar, the console lines are typed, and the replies and the
 * written files (config, plan, backups, awd-hide files, the LuckPerms stand-in's data) are read.
 */
package de.galvedor.groups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class JobsIT {

    /** Users in old groups: one mapped, one unmapped (and an expired mapped one), one with none. */
    private static final String OLD_SETUP = """
            {"groups": {"default": [], "member": [{"key": "weight.5", "value": true}],
                        "premium": [{"key": "group.member", "value": true}], "builder": []},
             "tracks": {"old": ["member", "premium"]},
             "users": {
              "11111111-1111-1111-1111-111111111111": {"name": "Anna", "primaryGroup": "premium",
                "nodes": [{"key": "group.premium", "value": true}, {"key": "group.member", "value": true},
                          {"key": "some.perm", "value": true}]},
              "22222222-2222-2222-2222-222222222222": {"name": "Ben", "primaryGroup": "builder",
                "nodes": [{"key": "group.builder", "value": true}, {"key": "group.owner", "value": true, "expiry": 1000}]},
              "33333333-3333-3333-3333-333333333333": {"name": "Cem", "primaryGroup": "default", "nodes": []}}}
            """;

    /** A spieler group as apply leaves it, plus a stray managed node and hand-made timed and context nodes. */
    private static final String SYNC_SETUP = """
            {"groups": {"default": [], "spieler": [
                {"key": "weight.10", "value": true}, {"key": "group.old", "value": true},
                {"key": "essentials.spawn", "value": true}, {"key": "essentials.msg", "value": true},
                {"key": "essentials.help", "value": true}, {"key": "essentials.fly", "value": true},
                {"key": "essentials.extra", "value": true},
                {"key": "timed.perm", "value": true, "expiry": 4102444800},
                {"key": "world.perm", "value": true, "context": {"world": "nether"}}]}}
            """;

    /**
     * A fresh folder for each test, so config, plan and LuckPerms data never carry over between
     * tests; the several runs inside one test share it.
     */
    @TempDir
    Path server;

    @Test
    void enableRegistersTheCommandAndSchedulesTheAutomaticRun() throws Exception {
        // No LuckPerms and no typed lines, so the output holds only what enable and the scheduled
        // run print.
        String out = run(false);
        assertTrue(out.contains("Permission registered: awd.groups.admin"), out);
        assertTrue(out.contains("Command registered: awdgroups (awd.groups.admin)"), out);
        assertTrue(Files.isRegularFile(data("config.yml")));
        // The automatic run comes 100 ticks later and finds no LuckPerms.
        assertTrue(out.contains("LuckPerms nicht gefunden: awd-groups tut nichts."), out);
    }

    @Test
    void automaticRunPlansThenAppliesOnceThenNeverAgain() throws Exception {
        // The fresh config has apply: false, so this start's automatic run may only plan: the
        // LuckPerms data must stay equal as JSON and no table-state.yml may appear.
        givenLuckPerms(OLD_SETUP);
        run(true);
        assertTrue(Files.readString(data("plan.txt")).contains("Anna: [premium, member] -> [vip, spieler]"));
        assertEquals(JsonParser.parseString(OLD_SETUP), luckPerms());
        assertFalse(Files.exists(data("table-state.yml")));

        // The replace assumes the written config holds the exact text 'apply: false'; with apply
        // on, the next start's automatic run rebuilds LuckPerms.
        Files.writeString(data("config.yml"), Files.readString(data("config.yml")).replace("apply: false", "apply: true"));
        run(true);
        assertTrue(luckPerms().getAsJsonObject("groups").has("spieler"));
        // A 'done:' entry in the table file marks the one-time run as finished.
        assertTrue(Files.readString(data("table-state.yml")).contains("done:"));

        // Apply made backups; a third start must add none, which shows the done mark stops the
        // automatic run.
        long backups = backups();
        String out = run(true);
        assertEquals(backups, backups(), out);
    }

    @Test
    void planWritesBackupAndPlanFollowingTheGroupMap() throws Exception {
        givenLuckPerms(OLD_SETUP);
        // The plan reads LuckPerms, writes plan.txt and a backup, and dispatches an lp export
        // named with the awd-groups-backup- prefix.
        String out = run(true, "awdgroups plan");
        assertTrue(out.contains("Plan geschrieben: addons/awd-groups/plan.txt"), out);
        assertTrue(out.contains("Dispatched: lp export awd-groups-backup-"), out);
        String plan = Files.readString(data("plan.txt"));
        // Anna's premium and member map to vip and spieler; Ben's unmapped builder falls back to
        // spieler and his expired owner node is not listed; Cem, with no group nodes, also ends in
        // spieler.
        assertTrue(plan.contains("Anna: [premium, member] -> [vip, spieler]"), plan);
        assertTrue(plan.contains("Ben: [builder] -> [spieler]"), plan);
        assertTrue(plan.contains("Cem: [] -> [spieler]"), plan);
        // The backup folder holds one JSON copy of the LuckPerms data in the same groups, tracks
        // and users shape as data.json.
        try (Stream<Path> files = Files.list(data("backup"))) {
            JsonObject backup = JsonParser.parseString(Files.readString(files.findFirst().orElseThrow())).getAsJsonObject();
            assertEquals(Set.of("default", "member", "premium", "builder"), backup.getAsJsonObject("groups").keySet());
            assertEquals("[\"member\",\"premium\"]", backup.getAsJsonObject("tracks").get("old").toString());
            assertEquals("Anna", backup.getAsJsonObject("users").getAsJsonObject("11111111-1111-1111-1111-111111111111").get("name").getAsString());
        }
        // Planning must leave LuckPerms untouched.
        assertEquals(JsonParser.parseString(OLD_SETUP), luckPerms());
    }

    @Test
    void applyRebuildsGroupsTracksUsersAndHideFiles() throws Exception {
        givenLuckPerms(OLD_SETUP);
        Path hide = givenHideFile("member", "commands: [old]\n");
        // Both lines go to one server run: plain apply only asks for confirmation, apply confirm
        // does the work.
        String out = run(true, "awdgroups apply", "awdgroups apply confirm");
        assertTrue(out.contains("Wirklich ausfuehren: /awdgroups apply confirm"), out);
        assertTrue(out.contains("Fertig. Siehe Konsole."), out);

        JsonObject lp = luckPerms();
        // The old groups member, premium and builder are gone; default stays beside the four
        // config groups.
        assertEquals(Set.of("default", "spieler", "vip", "mod", "admin"), lp.getAsJsonObject("groups").keySet());
        // Order in vip: weight, display name, prefix, then the parent group, then the permissions.
        assertEquals(List.of("weight.20", "displayname.VIP", "prefix.20.&6VIP &8| &6", "group.spieler", "essentials.hat", "essentials.nick"),
                keys(lp.getAsJsonObject("groups").getAsJsonArray("vip")));
        // The old track is gone and the only track left is team, listing the groups from lowest to
        // highest.
        assertEquals("{\"team\":[\"spieler\",\"vip\",\"mod\",\"admin\"]}", lp.getAsJsonObject("tracks").toString());
        JsonObject anna = lp.getAsJsonObject("users").getAsJsonObject("11111111-1111-1111-1111-111111111111");
        // Anna keeps only her new group nodes, so some.perm is gone as well; her primary group
        // becomes the heaviest one, vip.
        assertEquals(List.of("group.vip", "group.spieler"), keys(anna.getAsJsonArray("nodes")));
        assertEquals("vip", anna.get("primaryGroup").getAsString());
        JsonObject ben = lp.getAsJsonObject("users").getAsJsonObject("22222222-2222-2222-2222-222222222222");
        // Ben's builder and his expired owner node are both replaced by spieler alone.
        assertEquals(List.of("group.spieler"), keys(ben.getAsJsonArray("nodes")));

        // vip.yml is written for awd-hide and names spieler as its parent.
        assertTrue(Files.readString(hide.resolve("vip.yml")).contains("inherited-groups:\n- spieler"));
        // member.yml must leave the groups folder but survive in some subfolder of it.
        assertFalse(Files.exists(hide.resolve("member.yml")));
        try (Stream<Path> moved = Files.list(hide)) {
            assertTrue(moved.anyMatch(p -> Files.exists(p.resolve("member.yml"))));
        }
        // A manual apply confirm also sets the done mark, although apply in the config is still
        // false.
        assertTrue(run(true, "awdgroups status").contains("Einmalig ausgefuehrt: ja, apply in Config: false"));
    }

    @Test
    void statusTellsDoneAndTheApplyFlag() throws Exception {
        // A fresh server has run nothing, and the template config has apply false.
        assertTrue(run(false, "awdgroups status").contains("Einmalig ausgefuehrt: nein, apply in Config: false"));
    }

    @Test
    void groupsListsTheConfigGroups() throws Exception {
        // The groups come from the config, in its order.
        assertTrue(run(false, "awdgroups groups").contains("Gruppen: [spieler, vip, mod, admin]"));
    }

    @Test
    void syncPreviewsThenWritesAndKeepsHandMadeNodes() throws Exception {
        givenLuckPerms(SYNC_SETUP);
        Path hide = givenHideFile("spieler", "color: gray\ncommands: [old]\n");
        // sync with an unknown group is refused with the group list; plain sync only previews.
        String preview = run(true, "awdgroups sync nix", "awdgroups sync");
        assertTrue(preview.contains("Unbekannte Gruppe 'nix'. Gruppen: [spieler, vip, mod, admin]"), preview);
        // spieler's fly flips to false, shown as a change, and essentials.extra, not in the
        // config, is to be removed.
        assertTrue(preview.contains("== spieler\n  geaendert: -essentials.fly\n  - essentials.extra"), preview);
        // SYNC_SETUP has no vip, so the preview announces creating it with spieler as parent and
        // its two permissions.
        assertTrue(preview.contains("== vip (wird neu angelegt)\n  erbt neu: spieler\n  + essentials.hat, essentials.nick"), preview);
        assertTrue(preview.contains("Nichts geaendert. Ausfuehren: /awdgroups sync confirm"), preview);
        // A preview writes nothing to LuckPerms.
        assertEquals(JsonParser.parseString(SYNC_SETUP), luckPerms());

        String out = run(true, "awdgroups sync confirm");
        // After writing, sync reloads awd-hide by dispatching its reload command.
        assertTrue(out.contains("Dispatched: awd reload awd-hide"), out);
        JsonObject groups = luckPerms().getAsJsonObject("groups");
        // weight.10, group.old and the timed and context nodes stay at the front; the config
        // permissions follow in config order, fly kept with value false, and essentials.extra is
        // gone.
        assertEquals(List.of("weight.10", "group.old", "timed.perm", "world.perm",
                        "essentials.spawn", "essentials.msg", "essentials.help", "essentials.fly"),
                keys(groups.getAsJsonArray("spieler")));
        // The created vip gets its parent node last, after the permissions, unlike the order apply
        // produced above.
        assertEquals(List.of("weight.20", "displayname.VIP", "prefix.20.&6VIP &8| &6", "essentials.hat", "essentials.nick", "group.spieler"),
                keys(groups.getAsJsonArray("vip")));
        // spieler.yml's command list is replaced from the config and the old file is kept as
        // spieler.yml.bak.
        assertTrue(Files.readString(hide.resolve("spieler.yml")).contains("commands:\n- spawn\n- msg\n- help"));
        assertTrue(Files.readString(hide.resolve("spieler.yml.bak")).contains("[old]"));
    }

    @Test
    void defaultsPreviewsAndRefusesAnUnknownTemplateGroup() throws Exception {
        // hidecmd adds warp to vip's hide list in the config, so defaults previews taking it out
        // again; the unknown template group is refused.
        String out = run(false, "awdgroups hidecmd vip warp", "awdgroups defaults", "awdgroups vorlage nix");
        assertTrue(out.contains("== vip hide.commands\n  - warp\nNichts geaendert. Ausfuehren: /awdgroups defaults confirm"), out);
        assertTrue(out.contains("Die Vorlage kennt keine Gruppe 'nix'."), out);
    }

    @Test
    void defaultsConfirmResetsTheConfigAndSyncsIt() throws Exception {
        givenLuckPerms(SYNC_SETUP);
        Files.createDirectories(data(""));
        // The config is the jar's own template with essentials.help swapped for a.b, so exactly
        // one place differs from it.
        try (ZipFile jar = new ZipFile(System.getProperty("addon.jar"))) {
            String template = new String(jar.getInputStream(jar.getEntry("config.yml")).readAllBytes(), StandardCharsets.UTF_8);
            Files.writeString(data("config.yml"), template.replace("      - essentials.help\n", "      - a.b\n"));
        }
        String out = run(true, "awdgroups defaults spieler confirm");
        // The preview shows putting essentials.help back and dropping a.b.
        assertTrue(out.contains("== spieler permissions\n  + essentials.help\n  - a.b"), out);
        assertTrue(out.contains("Config auf die Vorlage gesetzt (1 Stelle(n)). Schreibe nach LuckPerms ..."), out);
        // The config is back to the template's entries, essentials.help again between msg and the
        // negated fly.
        assertTrue(Files.readString(data("config.yml")).contains("- essentials.msg\n    - essentials.help\n    - -essentials.fly"));
        // The replaced config is kept beside it under a config.yml.bak- name.
        try (Stream<Path> files = Files.list(data(""))) {
            assertTrue(files.anyMatch(p -> p.getFileName().toString().startsWith("config.yml.bak-")));
        }
        // The sync that follows the reset removes essentials.extra from spieler in LuckPerms.
        assertFalse(keys(luckPerms().getAsJsonObject("groups").getAsJsonArray("spieler")).contains("essentials.extra"));
    }

    @Test
    void setpermWritesConfigAndLuckPermsAndRefusesOpAndWildcard() throws Exception {
        givenLuckPerms(SYNC_SETUP);
        // In order: no permission gives the usage line, '*' is refused, an unknown group is
        // refused, 'x.y false' is stored as -x.y, and vip does not exist in LuckPerms yet.
        String out = run(true, "awdgroups setperm spieler", "awdgroups setperm spieler *", "awdgroups setperm nix a",
                "awdgroups setperm spieler x.y false", "awdgroups setperm vip a.b");
        assertTrue(out.contains("/awdgroups setperm <Gruppe> <Recht> [true|false]"), out);
        assertTrue(out.contains("Dieses Recht wird hier bewusst nicht vergeben (kein OP/Wildcard)."), out);
        assertTrue(out.contains("Unbekannte Gruppe 'nix'."), out);
        assertTrue(out.contains("Config: spieler -x.y"), out);
        assertTrue(out.contains("LuckPerms aktualisiert: spieler verboten x.y"), out);
        assertTrue(out.contains("Die Gruppe vip gibt es in LuckPerms noch nicht"), out);
        // The negated x.y is appended to spieler's permission list in the config, after
        // -essentials.fly.
        assertTrue(Files.readString(data("config.yml")).contains("- -essentials.fly\n    - -x.y\n"));
        // LuckPerms gets x.y as a false node.
        assertTrue(luckPerms().getAsJsonObject("groups").getAsJsonArray("spieler").toString().contains("{\"key\":\"x.y\",\"value\":false}"));
        // Without LuckPerms the config is still changed and the reply says so.
        assertTrue(run(false, "awdgroups setperm spieler c.d").contains("LuckPerms nicht erreichbar: nur die Config wurde geaendert."));
    }

    @Test
    void unsetpermClearsConfigAndLuckPermsButNoInheritance() throws Exception {
        givenLuckPerms(SYNC_SETUP);
        // essentials.FLY finds the config's -essentials.fly despite case and sign; group.old is
        // not a config entry, so it is not touched.
        String out = run(true, "awdgroups unsetperm spieler essentials.FLY", "awdgroups unsetperm spieler group.old");
        assertTrue(out.contains("Aus der Config entfernt: spieler essentials.FLY"), out);
        assertTrue(out.contains("Stand nicht in der Config: group.old"), out);
        assertFalse(Files.readString(data("config.yml")).contains("-essentials.fly"));
        List<String> keys = keys(luckPerms().getAsJsonObject("groups").getAsJsonArray("spieler"));
        assertFalse(keys.contains("essentials.fly"));
        // The inheritance node group.old stays in LuckPerms.
        assertTrue(keys.contains("group.old"));
    }

    @Test
    void hidecmdWritesTheConfigAndAnExistingAwdHideFile() throws Exception {
        Path hide = givenHideFile("spieler", "commands: [spawn]\n");
        // '/Tpa' becomes tpa, spawn is removed from spieler, and vip has no awd-hide file yet.
        String out = run(false, "awdgroups hidecmd spieler /Tpa", "awdgroups hidecmd spieler spawn remove", "awdgroups hidecmd vip /Warp");
        assertTrue(out.contains("Befehl freigegeben: tpa (spieler), awd-hide neu geladen."), out);
        assertTrue(out.contains("Befehl entfernt: spawn (spieler), awd-hide neu geladen."), out);
        assertTrue(out.contains("Dispatched: awd reload awd-hide"), out);
        assertTrue(out.contains("Config geaendert; awd-hide-Datei vip.yml gibt es noch nicht (kommt mit apply)."), out);
        // The file is rewritten from the config's list, so msg and help from the config appear
        // although the file held only spawn.
        assertEquals("commands:\n- msg\n- help\n- tpa\n", Files.readString(hide.resolve("spieler.yml")));
        // warp is appended to vip's hide command list, after nick.
        assertTrue(Files.readString(data("config.yml")).contains("- nick\n      - warp\n"));
    }

    @Test
    void listpermsShowsParentsPermissionsAndHideCommands() throws Exception {
        String out = run(false, "awdgroups listperms VIP");
        // The group name is matched despite case: VIP lists vip's parent, permissions and awd-hide
        // commands.
        assertTrue(out.contains("vip erbt: [spieler]\nvip Rechte: essentials.hat, essentials.nick\nvip awd-hide-Befehle: hat, nick"), out);
    }

    @Test
    void helpForNoOrAnUnknownSubcommand() throws Exception {
        String out = run(false, "awdgroups", "awdgroups unbekannt");
        // No subcommand and an unknown one each print the help once, so its hidecmd line appears
        // twice.
        assertEquals(2, out.lines().filter(line -> line.startsWith("/awdgroups hidecmd <Gruppe> <Befehl> [remove]")).count(), out);
    }

    @Test
    void tabCompletionFiltersByTheTypedPrefix() throws Exception {
        // A line ending in a tab gets completions, as the expected lists show: subcommands
        // starting with s, then groups plus confirm, then spieler's config permissions starting
        // with essentials.f.
        String out = run(false, "awdgroups s\t", "awdgroups sync \t", "awdgroups unsetperm spieler essentials.f\t");
        assertTrue(out.contains("[status, sync, setperm]\n[spieler, vip, mod, admin, confirm]\n[essentials.fly]"), out);
    }

    // ------------------------------------------------------------------------------------------

    /** Starts the stand-in server with the packaged jar, types the lines, and waits for its exit. */
    private String run(boolean luckPerms, String... lines) throws Exception {
        // The jar is copied again on every run, so later runs in the same test reuse the folder.
        Path addons = server.resolve("plugins/GalveDor-Core/addons");
        Files.createDirectories(addons);
        Files.copy(Path.of(System.getProperty("addon.jar")), addons.resolve("awd-groups.jar"), StandardCopyOption.REPLACE_EXISTING);
        Path serverJar = Path.of(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The server runs in its own process, started with the same Java as the tests and given
        // the test folder as its server folder.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", serverJar.toString(), server.toString()));
        if (!luckPerms) command.add("--no-luckperms");
        // stderr is merged in, so the returned text holds both streams.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Closing the writer after the last line ends the server's input.
        try (Writer in = process.outputWriter(StandardCharsets.UTF_8)) {
            for (String line : lines) in.write(line + "\n");
        }
        // This read blocks until the process closes its output, so the text is complete once the
        // process exits.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A run still alive after 60 seconds fails the test, with its output as the message.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), out);
        return out;
    }

    private Path data(String file) {
        // The addon's data folder inside the server folder, where config, plan and backups land.
        return server.resolve("plugins/GalveDor-Core/addons/awd-groups").resolve(file);
    }

    private void givenLuckPerms(String json) throws IOException {
        Files.createDirectories(server.resolve("plugins/LuckPerms"));
        Files.writeString(server.resolve("plugins/LuckPerms/data.json"), json);
    }

    /** An awd-hide group file as awd-hide keeps it; returns its folder. */
    private Path givenHideFile(String group, String yaml) throws IOException {
        Path hide = server.resolve("plugins/GalveDor-Core/addons/awd-hide/groups");
        Files.createDirectories(hide);
        Files.writeString(hide.resolve(group + ".yml"), yaml);
        return hide;
    }

    private JsonObject luckPerms() throws IOException {
        return JsonParser.parseString(Files.readString(server.resolve("plugins/LuckPerms/data.json"))).getAsJsonObject();
    }

    private long backups() throws IOException {
        // Counts the files in the backup folder; a missing folder throws.
        try (Stream<Path> files = Files.list(data("backup"))) {
            return files.count();
        }
    }

    /**
     * A node array's keys in array order, so tests can compare order as well as content.
     */
    private static List<String> keys(JsonArray nodes) {
        List<String> keys = new ArrayList<>();
        nodes.forEach(node -> keys.add(node.getAsJsonObject().get("key").getAsString()));
        return keys;
    }
}
