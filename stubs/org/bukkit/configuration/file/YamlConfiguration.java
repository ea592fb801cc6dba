// Stand-in for the Bukkit API: a YAML file configuration; the YAML library reads and writes the text.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;

import org.bspfsystems.yamlconfiguration.configuration.ConfigurationSection;
import org.bspfsystems.yamlconfiguration.configuration.InvalidConfigurationException;

public class YamlConfiguration extends FileConfiguration {

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (IOException | InvalidConfigurationException ex) {
            // a file that does not exist yet gives an empty configuration
        }
        return config;
    }

    @Override
    public String saveToString() {
        org.bspfsystems.yamlconfiguration.file.YamlConfiguration yaml = new org.bspfsystems.yamlconfiguration.file.YamlConfiguration();
        copy(this, yaml);
        return yaml.saveToString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        org.bspfsystems.yamlconfiguration.file.YamlConfiguration yaml = new org.bspfsystems.yamlconfiguration.file.YamlConfiguration();
        yaml.loadFromString(contents);
        copy(yaml, this);
    }

    private static void copy(ConfigurationSection from, ConfigurationSection to) {
        for (String key : from.getKeys(true)) {
            // Only values are copied, so an empty section is lost, which Bukkit would keep.
            if (!from.isConfigurationSection(key)) {
                to.set(key, from.get(key));
            }
        }
    }
}
