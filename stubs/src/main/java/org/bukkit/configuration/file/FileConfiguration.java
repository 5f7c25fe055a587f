/*
 * Stand-in for Bukkit's file configuration: a configuration section that comes from a file.
 */
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
}
