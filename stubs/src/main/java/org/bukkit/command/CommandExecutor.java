/*
 * Stand-in for Bukkit's command executor: runs a registered command.
 */
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
