// Stand-in for the Bukkit API: a configuration kept in a file; the YAML library does the work.
package org.bukkit.configuration.file;

public abstract class FileConfiguration extends org.bspfsystems.yamlconfiguration.file.FileConfiguration {
}
