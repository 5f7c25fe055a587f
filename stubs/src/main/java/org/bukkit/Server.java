/*
 * Stand-in for Bukkit's server interface: what Bukkit's static calls hand on to.
 */
package org.bukkit;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginManager;

public interface Server {

    PluginManager getPluginManager();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    CommandSender getConsoleSender();
}
