/*
 * Stand-in for a Bukkit command as handed to a command's executor.
 */
package org.bukkit.command;

public class Command {

    private final String name;

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
