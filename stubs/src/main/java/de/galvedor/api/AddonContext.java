/*
 * Stand-in for the core plugin's addon context: what the host offers an addon (storage, commands,
 * scheduling, config, logging and its data folder).
 */
package de.galvedor.api;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.command.CommandExecutor;
import org.bukkit.configuration.file.FileConfiguration;

public interface AddonContext {

    /** The addon's own table of that name; its rows outlive a restart. */
    Table table(String name);

    void registerPermission(String permission, boolean granted);

    /** The executor also completes tabs when it is a TabCompleter. */
    void registerCommand(String name, String permission, CommandExecutor executor);

    /** Runs the task on the main thread after that many ticks (20 a second). */
    void runLater(long ticks, Runnable task);

    void runAsync(Runnable task);

    /** Runs the task on the main thread. */
    void runSync(Runnable task);

    /** The addon's config.yml in its data folder. */
    FileConfiguration config();

    void saveConfig();

    Logger logger();

    File dataFolder();
}
