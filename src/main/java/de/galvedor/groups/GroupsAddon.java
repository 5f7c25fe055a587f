/*
 * Migrates a server's LuckPerms setup to the groups, permissions, parents and tracks defined in
 * this addon's config, and offers the /awdgroups command to preview and adjust that setup step by
 * step. On enable it schedules a one-shot automatic run, guarded by a 'done' row in the state
 * table. That run either writes only a JSON backup and plan.txt or, with apply true, deletes and
 * recreates all groups and tracks and rewrites every user's group memberships. The smaller
 * commands edit the config first, save it, then push the change to LuckPerms on an async task and
 * mirror hide command lists into the awd-hide group files. A shared AtomicBoolean stops full runs
 * and sync tasks from overlapping, and every reply from async code is sent back through runSync.
 */
package de.galvedor.groups;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.galvedor.api.AwdAddon;
import de.galvedor.api.Row;
import de.galvedor.api.Table;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarFile;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.DisplayNameNode;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.PrefixNode;
import net.luckperms.api.node.types.WeightNode;
import net.luckperms.api.track.Track;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * awd-groups – writes the configured groups (weight, prefix, parents, permissions)
 * and the configured tracks into LuckPerms and converts every existing user.
 *
 * <p>The automatic run happens once and is skipped on later restarts; unless
 * {@code apply: true} it only writes a plan + a JSON backup without changing anything.
 * Helpers live in {@link GroupsLogic}; this class wires them to the SPI, LuckPerms and
 * the command.
 */
public final class GroupsAddon extends AwdAddon implements CommandExecutor, TabCompleter {

    /**
     * Timestamp used in backup file names, backup folder names and the LuckPerms export name; its
     * field order makes the names sort chronologically as plain strings.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    /**
     * Addon-scoped table in which only the 'done' row is used; that row exists once a full apply
     * run has finished, and auto() returns early on every later start while it exists.
     */
    private Table state;
    /**
     * Set while run() or a sync task is working. A second caller's compareAndSet fails: sync
     * answers with a wait message, while run() returns false.
     */
    private final AtomicBoolean running = new AtomicBoolean();

    @Override
    public void onEnable() {
        var ctx = ctx();
        state = ctx.table("state");

        // The /awdgroups command registered below is gated by this permission.
        ctx.registerPermission("awd.groups.admin", false);
        ctx.registerCommand("awdgroups", "awd.groups.admin", this);

        // Deferred with runLater and then moved to runAsync, so the blocking join() calls in
        // auto() and run() never happen on the thread that enables the addon.
        ctx.runLater(100L, () -> ctx.runAsync(this::auto));
    }

    /**
     * Every config read and write goes through here rather than through a cached field.
     */
    private FileConfiguration cfg() {
        return ctx().config();
    }

    /**
     * Two checks: the plugin must be registered, and LuckPermsProvider.get() must succeed. The
     * provider throws while the API is not loaded, and catching Throwable also covers
     * class-loading errors when the LuckPerms classes are absent.
     */
    private boolean lpReady() {
        if (Bukkit.getPluginManager().getPlugin("LuckPerms") == null) return false;
        try {
            LuckPermsProvider.get();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The order of checks matters: LuckPerms first, then the done flag. A server without LuckPerms
     * therefore logs the warning on every start and is never marked done. Because 'apply' defaults
     * to false, the first automatic pass only plans.
     */
    private void auto() {
        try {
            if (!lpReady()) {
                ctx().logger().warning("LuckPerms nicht gefunden: awd-groups tut nichts.");
                return;
            }
            if (state.get("done").join().isPresent()) return; // runs once and never again
            // A plan-only run returns before the done row is written, so the automatic pass
            // produces a fresh plan and backup on every restart until apply is true and one full
            // run succeeds.
            run(cfg().getBoolean("apply", false), false);
        } catch (Throwable t) {
            // Any failure, including LuckPerms exceptions surfaced by join(), is only logged. The
            // done row stays absent, so the next start tries again.
            ctx().logger().severe("awd-groups fehlgeschlagen: " + t);
        }
    }

    // -------------------------------------------------------------------------------------------------------
    // /awdgroups
    // -------------------------------------------------------------------------------------------------------

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The subcommand is matched without regard to case. No arguments gives the empty string,
        // which falls through to the help text in the default branch.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "plan" -> {
                sender.sendMessage("Erstelle Sicherung und Plan ...");
                // plan and apply both go through safeRun on an async task; plan passes
                // apply=false, so only the backup and plan.txt are written.
                ctx().runAsync(() -> safeRun(sender, false));
            }
            case "apply" -> {
                // apply needs the literal second argument confirm (any case). Without it only the
                // warning and the exact confirmation command are shown, and nothing is scheduled.
                if (args.length < 2 || !args[1].equalsIgnoreCase("confirm")) {
                    sender.sendMessage("ACHTUNG: loescht alle LuckPerms-Gruppen/Rechte und legt sie neu an (Sicherung wird vorher gespeichert).");
                    sender.sendMessage("Wirklich ausfuehren: /" + label + " apply confirm");
                } else {
                    sender.sendMessage("Starte (Details in der Konsole) ...");
                    ctx().runAsync(() -> safeRun(sender, true));
                }
            }
            // Reads the done row with a blocking join() on the command's thread. The reported
            // apply flag only affects the automatic run, since the apply subcommand ignores it.
            case "status" -> sender.sendMessage("Einmalig ausgefuehrt: "
                    + (state.get("done").join().isPresent() ? "ja" : "nein")
                    + ", apply in Config: " + cfg().getBoolean("apply", false));
            case "groups" -> sender.sendMessage("Gruppen: " + groupNames());
            case "sync" -> sync(sender, label, args);
            // defaults and vorlage are aliases for the same handler.
            case "defaults", "vorlage" -> defaults(sender, label, args);
            case "setperm" -> {
                // A bare setperm acts like sync with no group, a preview of all groups. Any extra
                // argument goes to setPerm, which prints its usage if the permission is missing.
                if (args.length == 1) sync(sender, label, args);
                else setPerm(sender, label, args);
            }
            case "unsetperm" -> unsetPerm(sender, label, args);
            case "hidecmd" -> hideCmd(sender, label, args);
            case "listperms" -> listPerms(sender, label, args);
            default -> {
                sender.sendMessage("/" + label + " plan | apply confirm | status | groups");
                sender.sendMessage("/" + label + " defaults [Gruppe] [confirm]   (Rechte, Vererbung und Befehle auf die Standard-Vorlage der neuen Version setzen und nach LuckPerms schreiben, erst Vorschau)");
                sender.sendMessage("/" + label + " sync [Gruppe] [confirm]   (Rechte aus der Config nach LuckPerms, erst Vorschau)");
                sender.sendMessage("/" + label + " setperm <Gruppe> <Recht> [true|false]   (Recht setzen/verbieten)");
                sender.sendMessage("/" + label + " unsetperm <Gruppe> <Recht>   |   listperms <Gruppe>");
                sender.sendMessage("/" + label + " hidecmd <Gruppe> <Befehl> [remove]   (Befehl fuer awd-hide freigeben)");
            }
        }
        // Always returns true, so the server never prints the registered usage text; unknown
        // subcommands are handled by the default branch.
        return true;
    }

    /**
     * Top-level keys under groups, in config order and as written (not lowercased). An absent
     * section gives an empty list.
     */
    private List<String> groupNames() {
        ConfigurationSection groups = cfg().getConfigurationSection("groups");
        return groups == null ? List.of() : new ArrayList<>(groups.getKeys(false));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Candidates are collected by argument position and subcommand, then filtered by the typed
        // prefix at the end.
        List<String> out = new ArrayList<>();
        if (args.length == 1) {
            out.addAll(List.of("plan", "apply", "status", "groups", "defaults", "sync", "setperm", "unsetperm", "listperms", "hidecmd"));
        } else if (args.length == 2 && (args[0].equalsIgnoreCase("sync") || args[0].equalsIgnoreCase("defaults"))) {
            out.addAll(groupNames());
            out.add("confirm");
        } else if (args.length == 3 && (args[0].equalsIgnoreCase("sync") || args[0].equalsIgnoreCase("defaults"))) {
            out.add("confirm");
        } else if (args.length == 2 && List.of("setperm", "unsetperm", "listperms", "hidecmd").contains(args[0].toLowerCase(Locale.ROOT))) {
            out.addAll(groupNames());
        } else if (args.length == 3 && args[0].equalsIgnoreCase("setperm")) {
            return List.of(); // a permission key, free text
        } else if (args.length == 3 && args[0].equalsIgnoreCase("unsetperm")) {
            // Suggests only permissions already listed for that group, reduced to the same
            // parsePerm key that setPerm and unsetPerm match on, so a denied entry is offered
            // without its sign.
            for (String entry : cfg().getStringList("groups." + args[1].toLowerCase(Locale.ROOT) + ".permissions")) {
                out.add(GroupsLogic.parsePerm(entry).key());
            }
        } else if (args.length == 4 && args[0].equalsIgnoreCase("setperm")) {
            out.addAll(List.of("true", "false"));
        } else if (args.length == 4 && args[0].equalsIgnoreCase("hidecmd")) {
            out.add("remove");
        }
        // Filters on the last argument being typed, ignoring case; for example 's' in the first
        // position keeps status, sync and setperm.
        String partial = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        out.removeIf(entry -> !entry.toLowerCase(Locale.ROOT).startsWith(partial));
        return out;
    }

    /** Refuses an unknown group; returns true when it exists. */
    private boolean knownGroup(CommandSender sender, String group) {
        // Callers pass the name already lowercased, so this matches config group keys written in
        // lowercase.
        if (cfg().getConfigurationSection("groups." + group) != null) return true;
        sender.sendMessage("Unbekannte Gruppe '" + group + "'. Gruppen: " + groupNames());
        return false;
    }

    /** Config + LuckPerms: {@code /awdgroups setperm <gruppe> <recht> [true|false]} (default true). */
    private void setPerm(CommandSender sender, String label, String[] args) {
        if (args.length < 3) {
            sender.sendMessage("/" + label + " setperm <Gruppe> <Recht> [true|false]");
            return;
        }
        String group = args[1].toLowerCase(Locale.ROOT);
        String perm = args[2].trim();
        if (!knownGroup(sender, group)) return;
        // Any fourth argument other than false (any case) grants; for example 'setperm mod x.y no'
        // still stores true.
        boolean value = args.length < 4 || !args[3].equalsIgnoreCase("false");
        // Granting * or minecraft.command.op is refused, but denying them with false is allowed
        // and falls through.
        if ((perm.equals("*") || perm.equalsIgnoreCase("minecraft.command.op")) && value) {
            sender.sendMessage("Dieses Recht wird hier bewusst nicht vergeben (kein OP/Wildcard).");
            return;
        }
        List<String> entries = new ArrayList<>(cfg().getStringList("groups." + group + ".permissions"));
        // Existing entries for the same key are dropped whatever their sign. The list therefore
        // holds at most one entry per key, and flipping between true and false replaces the entry
        // instead of adding a second one.
        entries.removeIf(entry -> GroupsLogic.parsePerm(entry).key().equalsIgnoreCase(perm));
        // Denials are stored with a leading minus, e.g. x.y with false becomes '-x.y'.
        entries.add((value ? "" : "-") + perm);
        cfg().set("groups." + group + ".permissions", entries);
        // The config is saved before LuckPerms is touched, so the config change stands even if the
        // LuckPerms step fails or finds no group.
        ctx().saveConfig();
        sender.sendMessage("Config: " + group + " " + (value ? "+" : "-") + perm);
        applyToLuckPerms(sender, group, perm, value, false);
    }

    /** Remove a permission from a group in the config and LuckPerms. */
    private void unsetPerm(CommandSender sender, String label, String[] args) {
        if (args.length < 3) {
            sender.sendMessage("/" + label + " unsetperm <Gruppe> <Recht>");
            return;
        }
        String group = args[1].toLowerCase(Locale.ROOT);
        String perm = args[2].trim();
        if (!knownGroup(sender, group)) return;
        List<String> entries = new ArrayList<>(cfg().getStringList("groups." + group + ".permissions"));
        // removed only reflects the config. LuckPerms is updated either way, so a permission set
        // there by hand is cleared even when it was never in the config.
        boolean removed = entries.removeIf(entry -> GroupsLogic.parsePerm(entry).key().equalsIgnoreCase(perm));
        cfg().set("groups." + group + ".permissions", entries);
        ctx().saveConfig();
        sender.sendMessage(removed ? "Aus der Config entfernt: " + group + " " + perm : "Stand nicht in der Config: " + perm);
        // With remove=true the value argument is ignored by applyToLuckPerms.
        applyToLuckPerms(sender, group, perm, true, true);
    }

    /**
     * Runs on an async task and replies through msg. loadGroup reads the group from storage. A
     * missing group is not created here; creation with weight and prefix only happens in run() or
     * syncGroup.
     */
    private void applyToLuckPerms(CommandSender sender, String groupName, String perm, boolean value, boolean remove) {
        ctx().runAsync(() -> {
            try {
                if (!lpReady()) {
                    msg(sender, "LuckPerms nicht erreichbar: nur die Config wurde geaendert.");
                    return;
                }
                LuckPerms lp = LuckPermsProvider.get();
                Group group = lp.getGroupManager().loadGroup(groupName).join().orElse(null);
                if (group == null) {
                    msg(sender, "Die Gruppe " + groupName + " gibt es in LuckPerms noch nicht (kommt mit dem Ausfuehren, apply).");
                    return;
                }
                // Clears every node whose key equals the permission, ignoring case, including
                // timed or context-bound variants. Keys starting with group. are never cleared
                // here, so inheritance nodes survive even if the argument names one.
                group.data().clear(node -> node.getKey().equalsIgnoreCase(perm)
                        && !node.getKey().startsWith("group."));
                if (!remove) group.data().add(Node.builder(perm).value(value).build());
                // join() waits for the storage write, so the confirmation is only sent after
                // saving has finished.
                lp.getGroupManager().saveGroup(group).join();
                msg(sender, "LuckPerms aktualisiert: " + groupName + (remove ? " -" : (value ? " +" : " verboten ")) + perm);
            } catch (Throwable t) {
                msg(sender, "LuckPerms-Fehler: " + t);
            }
        });
    }

    /** Reads the default group set out of the jar's config.yml. */
    private YamlConfiguration template() {
        // Finds the running jar through the class's code source and reads the config.yml packed
        // inside it, not the one in the data folder. A missing entry or any failure returns null,
        // which defaults() reports as no template.
        try {
            File jar = new File(GroupsAddon.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            try (JarFile file = new JarFile(jar)) {
                var entry = file.getJarEntry("config.yml");
                if (entry == null) return null;
                try (var reader = new InputStreamReader(file.getInputStream(entry), StandardCharsets.UTF_8)) {
                    return YamlConfiguration.loadConfiguration(reader);
                }
            }
        } catch (Exception e) {
            ctx().logger().warning("Vorlage konnte nicht gelesen werden: " + e);
            return null;
        }
    }

    /**
     * Alignment with the defaults: compares the config groups with the shipped template
     * (parents, permissions, hide commands) and on confirmation aligns the config to
     * the template, then writes to LuckPerms via {@link #sync}.
     */
    private void defaults(CommandSender sender, String label, String[] args) {
        // confirm counts only as the last argument, and the second argument selects a group unless
        // it is itself confirm. 'defaults mod confirm' gives apply=true and only=mod; 'defaults
        // confirm' gives apply=true and only=null; 'defaults mod' previews mod.
        boolean apply = args.length > 1 && args[args.length - 1].equalsIgnoreCase("confirm");
        String only = args.length > 1 && !args[1].equalsIgnoreCase("confirm") ? args[1].toLowerCase(Locale.ROOT) : null;
        YamlConfiguration vorlage = template();
        ConfigurationSection templateGroups = vorlage == null ? null : vorlage.getConfigurationSection("groups");
        if (templateGroups == null) {
            msg(sender, "Keine Vorlage im Jar gefunden.");
            return;
        }
        if (only != null && templateGroups.getConfigurationSection(only) == null) {
            msg(sender, "Die Vorlage kennt keine Gruppe '" + only + "'.");
            return;
        }
        int diffs = 0;
        // diffs counts one per new group and one per differing list key, not one per entry.
        for (String group : templateGroups.getKeys(false)) {
            if (only != null && !group.equals(only)) continue;
            ConfigurationSection def = templateGroups.getConfigurationSection(group);
            String path = "groups." + group;
            if (def == null) continue;
            // A group missing from the config counts once. With confirm, every leaf value of the
            // template section is copied, for example weight, prefix and hide.color; getKeys(true)
            // also walks nested sections, and only non-section values are set.
            if (cfg().getConfigurationSection(path) == null) {
                diffs++;
                msg(sender, "== " + group + " (neue Gruppe aus der Vorlage)");
                if (apply) {
                    for (String key : def.getKeys(true)) {
                        if (!def.isConfigurationSection(key)) cfg().set(path + "." + key, def.get(key));
                    }
                }
                continue;
            }
            // Only these three lists are compared for existing groups; their weight, prefix,
            // display name and hide color or title stay as they are.
            for (String key : new String[]{"parents", "permissions", "hide.commands"}) {
                List<String> fromTemplate = def.getStringList(key);
                List<String> mine = cfg().getStringList(path + "." + key);
                // Compared by exact string membership, so a change of order alone is no
                // difference. A case or sign change shows the template entry as missing and the
                // config entry as extra.
                List<String> fehlt = fromTemplate.stream().filter(entry -> !mine.contains(entry)).toList();
                List<String> extra = mine.stream().filter(entry -> !fromTemplate.contains(entry)).toList();
                if (fehlt.isEmpty() && extra.isEmpty()) continue;
                diffs++;
                msg(sender, "== " + group + " " + key);
                if (!fehlt.isEmpty()) msg(sender, "  + " + String.join(", ", fehlt));
                if (!extra.isEmpty()) msg(sender, "  - " + String.join(", ", extra));
                // On confirm the whole list is replaced by the template's list, which drops extras
                // and takes the template's order.
                if (apply) cfg().set(path + "." + key, fromTemplate);
            }
        }
        // The preview ends here; every cfg().set above is guarded by apply, so the config in
        // memory is unchanged.
        if (!apply) {
            msg(sender, diffs == 0
                    ? "Die Config entspricht schon der Vorlage. Mit '/" + label + " sync' prueft man LuckPerms."
                    : "Nichts geaendert. Ausfuehren: /" + label + " defaults " + (only == null ? "" : only + " ") + "confirm");
            return;
        }
        try {
            // Config backup before we overwrite it.
            File config = new File(ctx().dataFolder(), "config.yml");
            // The config file on disk is copied with a millisecond suffix before saveConfig
            // overwrites it. If the copy fails, the method returns before saving.
            if (config.isFile()) {
                Files.copy(config.toPath(),
                        new File(ctx().dataFolder(), "config.yml.bak-" + System.currentTimeMillis()).toPath());
            }
        } catch (IOException e) {
            msg(sender, "Sicherung der Config fehlgeschlagen, abgebrochen: " + e.getMessage());
            return;
        }
        ctx().saveConfig();
        msg(sender, "Config auf die Vorlage gesetzt (" + diffs + " Stelle(n)). Schreibe nach LuckPerms ...");
        // Chains into sync with a built-up argument array that carries confirm and the same group
        // scope, so LuckPerms is written only for the groups just aligned.
        sync(sender, label, only == null ? new String[]{"sync", "confirm"} : new String[]{"sync", only, "confirm"});
    }

    /**
     * Permission sync: makes LuckPerms match the config per group (parents and
     * permissions; new groups also get weight, display name and prefix), without
     * deleting users. The preview is the default; only {@code confirm} writes, then it
     * updates the command lists in the awd-hide group files when
     * {@code write-hide-groups} is on. An optional group name limits it to a single group.
     */
    private void sync(CommandSender sender, String label, String[] args) {
        // Same argument parsing as defaults: confirm must be last, and a second argument other
        // than confirm selects one group.
        boolean apply = args.length > 1 && args[args.length - 1].equalsIgnoreCase("confirm");
        String only = args.length > 1 && !args[1].equalsIgnoreCase("confirm") ? args[1].toLowerCase(Locale.ROOT) : null;
        if (only != null && !knownGroup(sender, only)) return;
        // Specs are read from the config on the calling thread, before the async hop, so the task
        // works on the config as it was when the command ran.
        List<Spec> selected = specs().stream().filter(spec -> only == null || spec.name().equals(only)).toList();
        ctx().runAsync(() -> {
            // Only one full run or sync at a time; a concurrent request gets the wait message
            // instead of queuing.
            if (!running.compareAndSet(false, true)) {
                msg(sender, "awd-groups arbeitet gerade, bitte warten.");
                return;
            }
            try {
                if (!lpReady()) {
                    msg(sender, "LuckPerms nicht gefunden.");
                    return;
                }
                LuckPerms lp = LuckPermsProvider.get();
                // Loads every group into the cache, because syncGroup's getGroup() only sees
                // loaded groups; without this, existing groups would look new.
                lp.getGroupManager().loadAllGroups().join();
                if (apply) {
                    File backup = backup(lp); // safety export before any change
                    msg(sender, "Sicherung: " + backup.getName());
                }
                int total = 0;
                // total adds up syncGroup's counts; in preview it is the number of changes that
                // would be made.
                for (Spec spec : selected) total += syncGroup(sender, lp, spec, apply);
                if (!apply) {
                    msg(sender, total == 0
                            ? "Alles stimmt bereits ueberein."
                            : "Nichts geaendert. Ausfuehren: /" + label + " sync "
                            + (only == null ? "" : only + " ") + "confirm");
                    return;
                }
                // Asks LuckPerms to refresh its data after the writes; preview returns above,
                // since nothing was saved.
                lp.runUpdateTask().join();
                // The awd-hide lists are only touched on confirm, and write-hide-groups defaults
                // to true.
                if (cfg().getBoolean("write-hide-groups", true)) syncHideCommands(sender, selected);
                msg(sender, "Fertig: " + total + " Aenderung(en) nach LuckPerms geschrieben.");
                ctx().logger().info(sender.getName() + " hat die Rechte synchronisiert (" + total + " Aenderungen).");
            } catch (Throwable t) {
                ctx().logger().severe("sync fehlgeschlagen: " + t);
                msg(sender, "Fehler: " + t);
            } finally {
                // Reset in finally, so an exception or the early return for a missing LuckPerms
                // never leaves later runs locked out; a caller whose compareAndSet failed returns
                // before this block and leaves the flag alone.
                running.set(false);
            }
        });
    }

    /**
     * A permission node that awd-groups manages: plain permission, not time-limited and
     * without context. All other nodes are left alone by sync runs.
     */
    private static boolean managed(Node node) {
        // Nodes that fail this test, such as inheritance, weight, prefix, display name, meta, and
        // timed or context-bound permissions, are never compared, removed or rewritten by
        // syncGroup.
        return node.getType() == NodeType.PERMISSION
                && !node.hasExpiry()
                && node.getContexts().isEmpty();
    }

    /**
     * Aligns one group with LuckPerms. Shows the planned changes always; only writes
     * when confirmed. Returns the number of planned changes.
     */
    private int syncGroup(CommandSender sender, LuckPerms lp, Spec spec, boolean apply) {
        // Relies on sync having loaded all groups; null here means the group will be created.
        Group holder = lp.getGroupManager().getGroup(spec.name());
        boolean brandNew = holder == null;
        Map<String, Boolean> current = new LinkedHashMap<>();
        Set<String> parents = new LinkedHashSet<>();
        if (!brandNew) {
            // Collects managed permissions as lowercased key to value, and parent names from
            // group. keys; substring(6) drops the six characters of 'group.', so group.mod gives
            // mod.
            for (Node node : holder.data().toCollection()) {
                if (managed(node)) {
                    current.put(node.getKey().toLowerCase(Locale.ROOT), node.getValue());
                } else if (node.getKey().startsWith("group.")) {
                    parents.add(node.getKey().substring(6));
                }
            }
        }
        // wanted builds the desired key-to-value map from the config entries, and diff splits the
        // difference against current into add, remove and change lists.
        GroupsLogic.Diff diff = GroupsLogic.diff(current, GroupsLogic.wanted(spec.perms()));
        // Parents are only ever added: a parent present in LuckPerms but absent from the config is
        // kept.
        List<String> missingParents = spec.parents().stream()
                .map(String::toLowerCase).filter(parent -> !parents.contains(parent)).toList();
        // A new group counts one extra change, so it shows up even with no permissions or parents.
        // Example: a new group with 3 permissions and 1 parent gives 3 + 0 + 0 + 1 + 1 = 5.
        int count = diff.add().size() + diff.remove().size() + diff.change().size()
                + missingParents.size() + (brandNew ? 1 : 0);
        if (count == 0) return 0;
        msg(sender, "== " + spec.name() + (brandNew ? " (wird neu angelegt)" : ""));
        if (!missingParents.isEmpty()) msg(sender, "  erbt neu: " + String.join(", ", missingParents));
        if (!diff.add().isEmpty()) msg(sender, "  + " + String.join(", ", diff.add()));
        if (!diff.change().isEmpty()) msg(sender, "  geaendert: " + String.join(", ", diff.change()));
        if (!diff.remove().isEmpty()) msg(sender, "  - " + String.join(", ", diff.remove()));
        if (!apply) return count;

        // createAndLoadGroup only runs on confirm, so a preview never creates a group.
        Group group = brandNew ? lp.getGroupManager().createAndLoadGroup(spec.name()).join() : holder;
        // Weight, display name and prefix are only set on new groups; a sync never changes them on
        // existing ones. The weight doubles as the prefix priority.
        if (brandNew) {
            group.data().add(WeightNode.builder(spec.weight()).build());
            if (!spec.display().isBlank()) group.data().add(DisplayNameNode.builder(spec.display()).build());
            if (!spec.prefix().isBlank()) group.data().add(PrefixNode.builder(spec.prefix(), spec.weight()).build());
        }
        // Strip only the managed nodes; hand-made extras survive the sync.
        for (Node node : new ArrayList<>(group.data().toCollection())) {
            if (managed(node)) group.data().remove(node);
        }
        // The full wanted set is added back, not just the diff, so afterwards the managed nodes
        // equal the config exactly, with the key spelling taken from the config.
        for (var entry : GroupsLogic.wanted(spec.perms()).entrySet()) {
            group.data().add(Node.builder(entry.getKey()).value(entry.getValue()).build());
        }
        for (String parent : missingParents) {
            group.data().add(InheritanceNode.builder(parent).build());
        }
        // One save per group, after all node edits, so a preview or an unchanged group causes no
        // write.
        lp.getGroupManager().saveGroup(group).join();
        return count;
    }

    /**
     * Updates the command lists of the awd-hide group files for the selected groups
     * from the hide lists. Writes only files that differ, backs up the old file before
     * changing it.
     */
    private void syncHideCommands(CommandSender sender, List<Spec> selected) throws IOException {
        // three levels above the data folder
        File root = ctx().dataFolder().getParentFile().getParentFile().getParentFile();
        // Each selected group maps to <name>.yml in the awd-hide groups folder, found under the
        // core plugin's addons directory.
        File dir = new File(root, "GalveDor-Core/addons/awd-hide/groups");
        int changed = 0;
        for (Spec spec : selected) {
            File file = new File(dir, spec.name() + ".yml");
            // A missing file is only reported. This method never creates awd-hide files, unlike
            // writeHideGroups in the full run.
            if (!file.isFile()) {
                msg(sender, "awd-hide-Datei " + file.getName() + " fehlt, uebersprungen.");
                continue;
            }
            YamlConfiguration hide = YamlConfiguration.loadConfiguration(file);
            // Compares whole lists with equals, so order matters: the same commands in another
            // order count as a change and rewrite the file.
            if (hide.getStringList("commands").equals(spec.hideCommands())) continue;
            // One .bak per group, replaced on each change, so only the last previous version is
            // kept.
            Files.copy(file.toPath(), new File(dir, spec.name() + ".yml.bak").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            hide.set("commands", spec.hideCommands());
            hide.save(file);
            changed++;
        }
        if (changed > 0) {
            // The reload is dispatched once on the main thread after all files are written, and
            // only if at least one file changed.
            ctx().runSync(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "awd reload awd-hide"));
            msg(sender, "awd-hide: " + changed + " Befehlsliste(n) aktualisiert.");
        }
    }

    /** Shows what the config grants a group. */
    private void listPerms(CommandSender sender, String label, String[] args) {
        // Shows only what the config holds, not LuckPerms' current state; entries are printed as
        // stored, including the minus sign on denials.
        if (args.length < 2) {
            sender.sendMessage("/" + label + " listperms <Gruppe>");
            return;
        }
        String group = args[1].toLowerCase(Locale.ROOT);
        if (!knownGroup(sender, group)) return;
        sender.sendMessage(group + " erbt: " + cfg().getStringList("groups." + group + ".parents"));
        sender.sendMessage(group + " Rechte: " + String.join(", ", cfg().getStringList("groups." + group + ".permissions")));
        sender.sendMessage(group + " awd-hide-Befehle: " + String.join(", ", cfg().getStringList("groups." + group + ".hide.commands")));
    }

    /**
     * Adds or removes a command from a group's awd-hide list. Updates both awd-groups'
     * config and the awd-hide group file, then reloads awd-hide.
     */
    private void hideCmd(CommandSender sender, String label, String[] args) {
        if (args.length < 3) {
            sender.sendMessage("/" + label + " hidecmd <Gruppe> <Befehl> [remove]");
            return;
        }
        String group = args[1].toLowerCase(Locale.ROOT);
        // Lowercased and stripped of one leading slash, so /Spawn becomes spawn.
        String cmd = args[2].toLowerCase(Locale.ROOT).replaceFirst("^/", "");
        if (!knownGroup(sender, group)) return;
        boolean remove = args.length > 3 && args[3].equalsIgnoreCase("remove");
        List<String> commands = new ArrayList<>(cfg().getStringList("groups." + group + ".hide.commands"));
        // Matches are removed first, and without remove the command is appended again at the end,
        // so the list never holds it twice.
        commands.removeIf(entry -> entry.equalsIgnoreCase(cmd));
        if (!remove) commands.add(cmd);
        cfg().set("groups." + group + ".hide.commands", commands);
        ctx().saveConfig();

        // Same list straight into awd-hide's group file.
        File root = ctx().dataFolder().getParentFile().getParentFile().getParentFile();
        // Unlike syncHideCommands, this runs on the command's thread, writes the file without a
        // .bak copy and dispatches the reload directly.
        File hideFile = new File(root, "GalveDor-Core/addons/awd-hide/groups/" + group + ".yml");
        if (hideFile.isFile()) {
            YamlConfiguration hide = YamlConfiguration.loadConfiguration(hideFile);
            hide.set("commands", commands);
            try {
                hide.save(hideFile);
            } catch (IOException e) {
                sender.sendMessage("awd-hide-Datei nicht schreibbar: " + e.getMessage());
                return;
            }
            // The reload and the reply only follow a successful save; on failure the config has
            // already been changed and saved above.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "awd reload awd-hide");
            sender.sendMessage((remove ? "Befehl entfernt: " : "Befehl freigegeben: ") + cmd + " (" + group + "), awd-hide neu geladen.");
        } else {
            sender.sendMessage("Config geaendert; awd-hide-Datei " + group + ".yml gibt es noch nicht (kommt mit apply).");
        }
    }

    /**
     * Wraps run() for the command path: it checks LuckPerms, passes manual=true and reports
     * failures to both the log and the sender. The done row is not checked here, so plan and apply
     * still work after the automatic run has finished.
     */
    private void safeRun(CommandSender sender, boolean apply) {
        try {
            if (!lpReady()) {
                msg(sender, "LuckPerms nicht gefunden.");
                return;
            }
            if (!run(apply, true)) {
                msg(sender, "Nichts getan: awd-groups arbeitet gerade oder die Config hat keine Gruppen.");
                return;
            }
            msg(sender, apply ? "Fertig. Siehe Konsole." : "Plan geschrieben: addons/awd-groups/plan.txt");
        } catch (Throwable t) {
            ctx().logger().severe("awd-groups fehlgeschlagen: " + t);
            msg(sender, "Fehler: " + t);
        }
    }

    /**
     * All replies from async code go through here, so sendMessage runs on the server thread.
     */
    private void msg(CommandSender sender, String text) {
        ctx().runSync(() -> sender.sendMessage(text));
    }

    // -------------------------------------------------------------------------------------------------------
    // the migration
    // -------------------------------------------------------------------------------------------------------

    /** Everything one config'd group needs to write into LuckPerms. */
    private record Spec(String name, int weight, String display, String prefix,
                        List<String> parents, List<String> perms, List<String> hideCommands,
                        String color, String title) {}

    /**
     * One Spec per group section, in config order. Names are lowercased; the display name and hide
     * title default to the raw key, the prefix to empty, the hide color to gray and the weight to
     * 0. Entries under groups that are not sections are skipped.
     */
    private List<Spec> specs() {
        List<Spec> out = new ArrayList<>();
        ConfigurationSection groups = cfg().getConfigurationSection("groups");
        if (groups == null) return out;
        for (String name : groups.getKeys(false)) {
            ConfigurationSection g = groups.getConfigurationSection(name);
            if (g == null) continue;
            out.add(new Spec(
                    name.toLowerCase(Locale.ROOT),
                    g.getInt("weight", 0),
                    g.getString("display-name", name),
                    g.getString("prefix", ""),
                    g.getStringList("parents"),
                    g.getStringList("permissions"),
                    g.getStringList("hide.commands"),
                    g.getString("hide.color", "gray"),
                    g.getString("hide.title", name)));
        }
        return out;
    }

    /**
     * Reads migration.group-map as old group name (lowercased) to its list of new groups;
     * LinkedHashMap keeps the config's order for mapGroups.
     */
    private Map<String, List<String>> groupMap() {
        Map<String, List<String>> map = new LinkedHashMap<>();
        ConfigurationSection cs = cfg().getConfigurationSection("migration.group-map");
        if (cs == null) return map;
        for (String key : cs.getKeys(false)) {
            map.put(key.toLowerCase(Locale.ROOT), cs.getStringList(key));
        }
        return map;
    }

    /**
     * synchronized serialises callers of run(), and the flag also keeps it from overlapping a sync
     * task. Order: backup, read memberships, plan the mapping, write the plan, and only with apply
     * the destructive rebuild. Returns false when it did nothing: busy, or no groups configured.
     */
    private synchronized boolean run(boolean apply, boolean manual) throws Exception {
        if (!running.compareAndSet(false, true)) return false;
        try {
            LuckPerms lp = LuckPermsProvider.get();
            List<Spec> specs = specs();
            if (specs.isEmpty()) {
                ctx().logger().warning("Keine Gruppen in der Config.");
                return false;
            }

            // The backup and plan are written on every call before anything changes, including
            // plan-only runs.
            File backup = backup(lp);
            // Memberships must be read before deletion, because the rebuild below clears every
            // user's nodes.
            Map<UUID, Set<String>> before = readMembers(lp);

            // weights for the primary-group pick
            Map<String, Integer> weight = new LinkedHashMap<>();
            // Name-to-weight map that GroupsLogic.highest uses to pick each user's primary group.
            for (Spec s : specs) weight.put(s.name(), s.weight());

            // plan the conversion
            Map<UUID, Set<String>> after = new LinkedHashMap<>();
            // unmapped-group goes to mapGroups as the fallback for old groups missing from
            // group-map. existing-users-group (trimmed and lowercased) is only added when the
            // mapping gives nothing, for example for a user with no active group nodes.
            String fallback = cfg().getString("migration.unmapped-group", "spieler");
            String existingUsersGroup = cfg().getString("migration.existing-users-group", "spieler")
                    .trim().toLowerCase(Locale.ROOT);
            for (var e : before.entrySet()) {
                Set<String> mapped = GroupsLogic.mapGroups(e.getValue(), groupMap(), fallback);
                if (!existingUsersGroup.isEmpty() && mapped.isEmpty()) mapped.add(existingUsersGroup);
                after.put(e.getKey(), mapped);
            }

            writePlan(specs, before, after, backup, lp);

            if (!apply) {
                ctx().logger().info("Plan und Sicherung geschrieben (" + backup.getName()
                        + "). Es wurde NICHTS geaendert. Zum Ausfuehren in addons/awd-groups/config.yml "
                        + "'apply: true' setzen und neu starten (oder /awdgroups apply confirm).");
                return true;
            }

            ctx().logger().warning("awd-groups: Ersetze alle LuckPerms-Gruppen und -Rechte. Sicherung: " + backup.getName());

            // clear default, delete all other groups and all tracks
            lp.getGroupManager().loadAllGroups().join();
            // All groups were just loaded, so this lists every stored group; a copy is iterated
            // because deleting changes the loaded set. default is kept and only emptied, and every
            // other group is deleted.
            for (Group g : new ArrayList<>(lp.getGroupManager().getLoadedGroups())) {
                if (g.getName().equals("default")) {
                    g.data().clear();
                    lp.getGroupManager().saveGroup(g).join();
                } else {
                    lp.getGroupManager().deleteGroup(g).join();
                }
            }
            // Tracks are loaded and then all deleted, before any group is recreated.
            lp.getTrackManager().loadAllTracks().join();
            for (Track t : new ArrayList<>(lp.getTrackManager().getLoadedTracks())) {
                lp.getTrackManager().deleteTrack(t).join();
            }

            // create groups
            for (Spec s : specs) {
                // The default group is reused rather than created; if getGroup returns null, the
                // next line creates it. Every group is then cleared and rebuilt from its Spec
                // alone.
                Group g = s.name().equals("default")
                        ? lp.getGroupManager().getGroup("default")
                        : lp.getGroupManager().createAndLoadGroup(s.name()).join();
                if (g == null) g = lp.getGroupManager().createAndLoadGroup(s.name()).join();
                g.data().clear();
                g.data().add(WeightNode.builder(s.weight()).build());
                if (!s.display().isBlank()) g.data().add(DisplayNameNode.builder(s.display()).build());
                if (!s.prefix().isBlank()) g.data().add(PrefixNode.builder(s.prefix(), s.weight()).build());
                for (String parent : s.parents()) {
                    g.data().add(InheritanceNode.builder(parent.toLowerCase(Locale.ROOT)).build());
                }
                for (String p : s.perms()) {
                    GroupsLogic.Perm perm = GroupsLogic.parsePerm(p);
                    // Permission entries go through parsePerm, and an entry with an empty parsed
                    // key is skipped instead of becoming a node.
                    if (!perm.key().isEmpty()) g.data().add(Node.builder(perm.key()).value(perm.value()).build());
                }
                lp.getGroupManager().saveGroup(g).join();
            }

            // tracks
            ConfigurationSection tracks = cfg().getConfigurationSection("tracks");
            // Each key under tracks becomes a track whose groups are appended in list order; names
            // not found among the loaded groups are skipped.
            if (tracks != null) {
                for (String key : tracks.getKeys(false)) {
                    Track t = lp.getTrackManager().createAndLoadTrack(key).join();
                    for (String g : tracks.getStringList(key)) {
                        Group grp = lp.getGroupManager().getGroup(g.toLowerCase(Locale.ROOT));
                        if (grp != null) t.appendGroup(grp);
                    }
                    lp.getTrackManager().saveTrack(t).join();
                }
            }

            // users
            int converted = 0;
            // Every user read earlier has all nodes cleared, even if their groups are unchanged,
            // so user-level permissions, prefixes and meta are gone after apply; only the mapped
            // inheritance nodes are written back.
            for (var e : after.entrySet()) {
                User user = lp.getUserManager().loadUser(e.getKey()).join();
                user.data().clear();
                for (String g : e.getValue()) user.data().add(InheritanceNode.builder(g).build());
                try {
                    // Failures of setPrimaryGroup are swallowed so one user cannot stop the loop;
                    // the user is still saved with the inheritance nodes.
                    user.setPrimaryGroup(GroupsLogic.highest(e.getValue(), weight));
                } catch (Throwable ignored) {
                }
                lp.getUserManager().saveUser(user).join();
                converted++;
            }

            // Refreshes LuckPerms' data once after all groups, tracks and users are written.
            lp.runUpdateTask().join();
            ctx().logger().info("LuckPerms: " + specs.size() + " Gruppen, Laufbahn und " + converted + " Benutzer neu geschrieben.");

            // Rewrites the awd-hide group files from the same specs; write-hide-groups defaults to
            // true.
            if (cfg().getBoolean("write-hide-groups", true)) {
                writeHideGroups(specs);
            }

            // The done row is written last, only after everything above succeeded, so a failed
            // apply can run again on the next start; it records the time and the backup file name.
            state.put(Row.of("done").with("time", System.currentTimeMillis()).with("backup", backup.getName())).join();
            ctx().logger().info("awd-groups ist fertig und laeuft nicht erneut. Sicherung: " + backup.getAbsolutePath());
            return true;
        } finally {
            running.set(false);
        }
    }

    /**
     * Only active memberships count: group. nodes with value true that have not expired. Contexts
     * are not checked, so a context-bound membership counts like any other.
     */
    private Map<UUID, Set<String>> readMembers(LuckPerms lp) {
        Map<UUID, Set<String>> members = new LinkedHashMap<>();
        for (UUID uuid : lp.getUserManager().getUniqueUsers().join()) {
            User user = lp.getUserManager().loadUser(uuid).join();
            Set<String> groups = new LinkedHashSet<>();
            for (Node node : user.data().toCollection()) {
                if (node.getKey().startsWith("group.") && node.getValue() && !node.hasExpired()) {
                    // "group.".length() is 6, the same cut as in syncGroup.
                    groups.add(node.getKey().substring("group.".length()));
                }
            }
            members.put(uuid, groups);
        }
        return members;
    }

    /**
     * Serialises key and value, the expiry as epoch seconds when set, and the contexts as an
     * object that is only added when not empty.
     */
    private static JsonObject nodeJson(Node node) {
        JsonObject o = new JsonObject();
        o.addProperty("key", node.getKey());
        o.addProperty("value", node.getValue());
        if (node.hasExpiry() && node.getExpiry() != null) o.addProperty("expiry", node.getExpiry().getEpochSecond());
        JsonObject context = new JsonObject();
        node.getContexts().toSet().forEach(c -> context.addProperty(c.getKey(), c.getValue()));
        if (context.size() > 0) o.add("context", context);
        return o;
    }

    /** Complete JSON export (all users, groups and tracks) as our own safety net. */
    private File backup(LuckPerms lp) throws IOException {
        // Writes under backup/ in the data folder. The result of mkdirs is ignored; a missing
        // folder surfaces as the IOException from writeString.
        File dir = new File(ctx().dataFolder(), "backup");
        dir.mkdirs();
        File file = new File(dir, "luckperms-" + LocalDateTime.now().format(STAMP) + ".json");

        JsonObject root = new JsonObject();
        root.addProperty("created", System.currentTimeMillis());

        // Groups and tracks are loaded into the cache before reading. Users are loaded one at a
        // time from storage, so users known to storage but offline are included too.
        lp.getGroupManager().loadAllGroups().join();
        JsonObject groups = new JsonObject();
        for (Group g : lp.getGroupManager().getLoadedGroups()) {
            JsonArray nodes = new JsonArray();
            for (Node node : g.data().toCollection()) nodes.add(nodeJson(node));
            groups.add(g.getName(), nodes);
        }
        root.add("groups", groups);

        lp.getTrackManager().loadAllTracks().join();
        JsonObject tracks = new JsonObject();
        for (Track t : lp.getTrackManager().getLoadedTracks()) {
            JsonArray list = new JsonArray();
            t.getGroups().forEach(list::add);
            tracks.add(t.getName(), list);
        }
        root.add("tracks", tracks);

        JsonObject users = new JsonObject();
        for (UUID uuid : lp.getUserManager().getUniqueUsers().join()) {
            User user = lp.getUserManager().loadUser(uuid).join();
            JsonObject u = new JsonObject();
            u.addProperty("name", user.getUsername());
            u.addProperty("primaryGroup", user.getPrimaryGroup());
            JsonArray nodes = new JsonArray();
            for (Node node : user.data().toCollection()) nodes.add(nodeJson(node));
            u.add("nodes", nodes);
            users.add(uuid.toString(), u);
        }
        root.add("users", users);

        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        // The pretty-printed JSON is written in one call, before the LuckPerms export below is
        // even scheduled.
        Files.writeString(file.toPath(), gson.toJson(root), StandardCharsets.UTF_8);

        // Also trigger LuckPerms' own export.
        try {
            // LuckPerms' own export is dispatched on the main thread as an extra copy. Scheduling
            // errors are ignored, and the returned file is only the JSON one.
            ctx().runSync(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                    "lp export awd-groups-backup-" + LocalDateTime.now().format(STAMP)));
        } catch (Throwable ignored) {}
        return file;
    }

    /**
     * Readable summary in plan.txt, overwritten each time: what will be deleted, the new groups
     * with weight, parents and raw permission entries, and each user's old and new groups. getUser
     * only sees cached users, which readMembers has just loaded; if no name is found, the UUID is
     * printed.
     */
    private void writePlan(List<Spec> specs, Map<UUID, Set<String>> before, Map<UUID, Set<String>> after,
                           File backup, LuckPerms lp) throws IOException {
        StringBuilder s = new StringBuilder();
        s.append("awd-groups Plan (").append(LocalDateTime.now()).append(")\n");
        s.append("Sicherung: ").append(backup.getName()).append("\n\n");
        s.append("WIRD GELOESCHT: alle LuckPerms-Gruppen ausser default, alle Laufbahnen, alle Rechte/Gruppen der ")
                .append(before.size()).append(" Benutzer.\n\n");
        s.append("NEUE GRUPPEN:\n");
        for (Spec spec : specs) {
            s.append("  ").append(spec.name()).append(" (Gewicht ").append(spec.weight())
                    .append(", erbt: ").append(spec.parents()).append(")\n");
            for (String p : spec.perms()) s.append("      ").append(p).append("\n");
        }
        s.append("\nBENUTZER (alt -> neu):\n");
        for (var e : before.entrySet()) {
            User user = lp.getUserManager().getUser(e.getKey());
            String name = user != null && user.getUsername() != null ? user.getUsername() : e.getKey().toString();
            s.append("  ").append(name).append(": ").append(e.getValue())
                    .append(" -> ").append(after.get(e.getKey())).append("\n");
        }
        Files.writeString(new File(ctx().dataFolder(), "plan.txt").toPath(), s.toString(), StandardCharsets.UTF_8);
    }

    /**
     * Writes the awd-hide group files from the same config: color, title, hide
     * commands, priority and inherited groups come from here. Old group .ymls in the
     * folder are moved to {@code _backup-<timestamp>} first.
     */
    private void writeHideGroups(List<Spec> specs) throws IOException {
        // three levels above the data folder
        File root = ctx().dataFolder().getParentFile().getParentFile().getParentFile();
        File dir = new File(root, "GalveDor-Core/addons/awd-hide/groups");
        // Returns before touching any file when the core plugin is not loaded, so no folder is
        // created then.
        if (Bukkit.getPluginManager().getPlugin("GalveDor-Core") == null) return;

        // Existing .yml files, except names starting with ._, are moved rather than copied into a
        // timestamped _backup folder, so afterwards the folder holds only the groups from the
        // config.
        File[] old = dir.listFiles((d, n) -> n.endsWith(".yml") && !n.startsWith("._"));
        if (old != null && old.length > 0) {
            File backup = new File(dir, "_backup-" + LocalDateTime.now().format(STAMP));
            backup.mkdirs();
            for (File o : old) Files.move(o.toPath(), new File(backup, o.getName()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        // Creates the folder when it did not exist yet, e.g. on the first run.
        dir.mkdirs();
        for (Spec s : specs) {
            YamlConfiguration y = new YamlConfiguration();
            y.set("color", s.color());
            y.set("title", s.title());
            y.set("commands", s.hideCommands());
            // tabcomplete is always written empty, and the priority equals the group's weight.
            y.set("tabcomplete", new ArrayList<String>());
            y.set("priority", s.weight());
            y.set("blocked-command-message", "Unbekannter Befehl. Nutze /help für Hilfe.");
            y.set("inherited-groups", s.parents());
            y.save(new File(dir, s.name() + ".yml"));
        }
        // One reload on the main thread after all files are saved.
        ctx().runSync(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "awd reload awd-hide"));
        ctx().logger().info("awd-hide Gruppen-Dateien geschrieben und neu geladen.");
    }
}
