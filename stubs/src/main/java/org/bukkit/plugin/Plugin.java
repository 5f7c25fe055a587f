/*
 * Stand-in for a Bukkit plugin as the plugin manager hands it out.
 */
package org.bukkit.plugin;

public interface Plugin {

    String getName();
}
