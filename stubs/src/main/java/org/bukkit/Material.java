// Stand-in for the Paper API's org.bukkit.Material: a short list of constants and matchMaterial.
package org.bukkit;

import java.util.Locale;

public enum Material {
    STONE, DIRT, GRASS_BLOCK, COBBLESTONE, DIAMOND_ORE, IRON_ORE, GOLD_ORE, COAL_ORE,
    ANCIENT_DEBRIS, DIAMOND_SWORD, COMPASS, BARRIER, PAPER, CHEST;

    /** The material a loose name means ("diamond ore", "minecraft:stone"), or null. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring(10);
        }
        key = key.replaceAll("\\s+", "_").replaceAll("\\W", "");
        for (Material material : values()) {
            if (material.name().equals(key)) {
                return material;
            }
        }
        return null;
    }
}
