// Stand-in for the Paper API's org.bukkit.potion.PotionEffect: only its type is read back.
package org.bukkit.potion;

public class PotionEffect {
    private final PotionEffectType type;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient,
                        boolean particles) {
        this.type = type;
    }

    public PotionEffectType getType() {
        return type;
    }
}
