/*
 * Stand-in for the Minecraft server with the core plugin: the host's part and no more. It loads
 * each addon jar in plugins/GalveDor-Core/addons/ through its own class loader, gives the addon
 * its context and data folder, enables it, and reads console commands from standard input.
 *
 * Start: java -jar awd-standin-server.jar <server folder> [--no-luckperms]
 * Console: a command line runs as the console; a line ending in a Tab prints the completions of
 * what stands before it; stop or the end of input waits for all tasks, then exits.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import de.galvedor.api.AddonContext;
import de.galvedor.api.AwdAddon;
import de.galvedor.api.Row;
import de.galvedor.api.Table;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * Plays the server and the core plugin in one process. Addon onEnable calls, console lines and
 * runSync tasks all run one at a time on the single executor named Server thread. The process
 * exits only after the console input ends or stop is typed, and after the count of tracked tasks
 * has fallen to zero.
 */
public final class StandInServer implements Server {

    private final File root;
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final Map<String, CommandExecutor> commands = new ConcurrentHashMap<>();
    private final ExecutorService main = Executors.newSingleThreadExecutor(r -> new Thread(r, "Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    /** Tasks scheduled or running; stop waits until none is left. */
    private final AtomicInteger pending = new AtomicInteger();

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            System.out.println(message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    private StandInServer(File root) {
        this.root = root;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        File root = new File(args.length > 0 && !args[0].startsWith("--") ? args[0] : ".");
        StandInServer server = new StandInServer(root);
        Bukkit.setServer(server);
        server.plugins.put("GalveDor-Core", () -> "GalveDor-Core");
        if (!Arrays.asList(args).contains("--no-luckperms")) {
            LuckPermsStandIn.start(new File(root, "plugins/LuckPerms"));
            server.plugins.put("LuckPerms", () -> "LuckPerms");
        }
        server.enableAddons();
        server.console(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        server.awaitIdle();
        System.exit(0);
    }

    private void enableAddons() throws Exception {
        File addons = new File(root, "plugins/GalveDor-Core/addons");
        File[] jars = addons.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return;
        for (File jar : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
            // findResource looks in the addon's jar alone, not in the server's class path.
            YamlConfiguration descriptor;
            try (Reader reader = new InputStreamReader(loader.findResource("addon.yml").openStream(), StandardCharsets.UTF_8)) {
                descriptor = YamlConfiguration.loadConfiguration(reader);
            }
            String name = descriptor.getString("name", jar.getName());
            File dataFolder = new File(addons, name);
            dataFolder.mkdirs();
            File config = new File(dataFolder, "config.yml");
            URL defaults = loader.findResource("config.yml");
            if (!config.isFile() && defaults != null) {
                try (InputStream in = defaults.openStream()) {
                    Files.copy(in, config.toPath());
                }
            }
            AwdAddon addon = (AwdAddon) loader.loadClass(descriptor.getString("main", "")).getDeclaredConstructor().newInstance();
            addon.init(new Host(name, dataFolder));
            main.submit(addon::onEnable).get();
            System.out.println("Addon " + name + " enabled.");
        }
    }

    private void console(BufferedReader in) throws Exception {
        for (String line; (line = in.readLine()) != null; ) {
            if (line.endsWith("\t")) {
                String typed = line.substring(0, line.length() - 1);
                main.submit(() -> System.out.println(complete(typed))).get();
                continue;
            }
            String command = line.trim();
            if (command.equals("stop")) return;
            if (command.isEmpty()) continue;
            main.submit(() -> dispatchCommand(console, command)).get();
        }
    }

    /** The tab completions for a partly typed command line; the last word may be empty. */
    private List<String> complete(String typed) {
        String[] words = typed.split(" ", -1);
        if (words.length > 1 && commands.get(words[0].toLowerCase(Locale.ROOT)) instanceof TabCompleter completer) {
            return completer.onTabComplete(console, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
        }
        return List.of();
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        CommandExecutor executor = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (executor == null) {
            // Other plugins' commands are only shown; the stand-in does not run them.
            System.out.println("Dispatched: " + commandLine);
            return false;
        }
        try {
            return executor.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public PluginManager getPluginManager() {
        // The plugin manager handed out here answers one lookup by name and knows only the entries
        // put in main: GalveDor-Core always, and LuckPerms unless --no-luckperms is given. Each
        // entry is a Plugin that gives nothing but its name.
        return plugins::get;
    }

    @Override
    public CommandSender getConsoleSender() {
        return console;
    }

    /** Counts the task as pending until it has run, so stop waits for it and for what it schedules. */
    private Runnable tracked(Runnable task) {
        pending.incrementAndGet();
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                synchronized (pending) {
                    if (pending.decrementAndGet() == 0) pending.notifyAll();
                }
            }
        };
    }

    private void awaitIdle() throws InterruptedException {
        synchronized (pending) {
            while (pending.get() > 0) pending.wait();
        }
    }

    /** What the host hands one addon. */
    private final class Host implements AddonContext {

        private final File dataFolder;
        private final Logger logger;
        private YamlConfiguration config;

        Host(String name, File dataFolder) {
            this.dataFolder = dataFolder;
            this.logger = Logger.getLogger(name);
        }

        @Override
        public Table table(String name) {
            return new FileTable(new File(dataFolder, "table-" + name + ".yml"));
        }

        @Override
        public void registerPermission(String permission, boolean granted) {
            logger.info("Permission registered: " + permission + " (default " + granted + ")");
        }

        @Override
        public void registerCommand(String name, String permission, CommandExecutor executor) {
            commands.put(name.toLowerCase(Locale.ROOT), executor);
            logger.info("Command registered: " + name + " (" + permission + ")");
        }

        @Override
        public void runLater(long ticks, Runnable task) {
            // Ticks become wall-clock time at 50 ms each, the pace of a server running at its full
            // 20 ticks per second, so a lagging game loop is not imitated. For example, 40 ticks
            // wait two seconds on the timer thread, and only then is the task queued on the main
            // executor, behind whatever is already waiting there.
            timer.schedule(tracked(() -> runSync(task)), ticks * 50, TimeUnit.MILLISECONDS);
        }

        @Override
        public void runAsync(Runnable task) {
            async.execute(tracked(task));
        }

        @Override
        public void runSync(Runnable task) {
            main.execute(tracked(task));
        }

        @Override
        public synchronized FileConfiguration config() {
            if (config == null) config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
            return config;
        }

        @Override
        public void saveConfig() {
            try {
                config().save(new File(dataFolder, "config.yml"));
            } catch (IOException e) {
                logger.severe("Config not saved: " + e);
            }
        }

        @Override
        public Logger logger() {
            return logger;
        }

        @Override
        public File dataFolder() {
            return dataFolder;
        }
    }

    /** A table whose rows are kept in a YAML file in the addon's data folder. */
    private record FileTable(File file) implements Table {

        @Override
        public synchronized CompletableFuture<Optional<Row>> get(String key) {
            ConfigurationSection section = YamlConfiguration.loadConfiguration(file).getConfigurationSection(key);
            if (section == null) return CompletableFuture.completedFuture(Optional.empty());
            Row row = Row.of(key);
            section.getKeys(false).forEach(name -> row.with(name, section.get(name)));
            return CompletableFuture.completedFuture(Optional.of(row));
        }

        @Override
        public synchronized CompletableFuture<Void> put(Row row) {
            YamlConfiguration rows = YamlConfiguration.loadConfiguration(file);
            rows.set(row.key(), null);
            row.values().forEach((name, value) -> rows.set(row.key() + "." + name, value));
            try {
                rows.save(file);
                return CompletableFuture.completedFuture(null);
            } catch (IOException e) {
                return CompletableFuture.failedFuture(e);
            }
        }
    }
}
