// Stand-in for Paper's API (the host), which no registry serves here: only what the plugin and the example server use.
package org.bukkit.potion;

/** A duration of -1 lasts until removed. */
public record PotionEffect(PotionEffectType type, int duration, int amplifier,
                           boolean ambient, boolean particles, boolean icon) {
}
