/*
 * Stand-in for Bukkit's plugin manager: looking up a loaded plugin by name.
 */
package org.bukkit.plugin;

public interface PluginManager {

    /** The plugin of that name, or null when it is not loaded. */
    Plugin getPlugin(String name);
}
