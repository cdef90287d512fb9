// Stand-in for the Paper API's org.bukkit.configuration.file.YamlConfiguration: YAML read through
// snakeyaml, keys turned to strings as Bukkit does.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object top;
        try {
            top = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException failure) {
            throw new InvalidConfigurationException(failure.getMessage(), failure);
        }
        if (top != null && !(top instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        root = top == null ? new LinkedHashMap<>() : section((Map<?, ?>) top);
    }

    /**
     * Nested maps stay plain String-keyed maps rather than Bukkit's ConfigurationSections, and,
     * unlike Bukkit, YAML comments and the header are not kept.
     */
    private static Map<String, Object> section(Map<?, ?> map) {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((key, value) -> out.put(String.valueOf(key),
            value instanceof Map<?, ?> nested ? section(nested) : value));
        return out;
    }
}
