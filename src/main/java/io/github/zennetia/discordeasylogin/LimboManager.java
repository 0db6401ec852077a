package io.github.zennetia.discordeasylogin;

import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Holds unverified players: blindness for the duration, an anchor location and a timeout task.
 */
public final class LimboManager {

    private final Plugin plugin;
    /**
     * Read on every call, so a reloaded config applies to new holds. The plugin's config() throws
     * while none is loaded.
     */
    private final Supplier<DiscordEasyLoginConfig> config;

    /**
     * One hold per player; a new hold replaces the old entry. The record instance itself is the
     * session token, compared by identity.
     */
    private record Held(Location anchor, BukkitTask timeoutTask) { }

    private final Map<UUID, Held> held = new ConcurrentHashMap<>();

    public LimboManager(Plugin plugin, Supplier<DiscordEasyLoginConfig> config) {
        this.plugin = plugin;
        this.config = config;
    }

    /**
     * Applies the effect, records the anchor and schedules {@code onTimeout}.
     *
     * @return an identity token for this particular hold. Stale asynchronous work must compare this
     *         object (via {@link #isCurrentSession}) rather than the immutable payload's equality.
     */
    public Object hold(Player player, Duration timeout, Consumer<Player> onTimeout) {
        DiscordEasyLoginConfig cfg = config.get();
        // Leaving the vehicle first makes the anchor the player's own position.
        if (player.isInsideVehicle()) {
            player.leaveVehicle();
        }
        Location anchor = player.getLocation().clone();

        applyBlindness(player);
        if (cfg.hideFromOthers()) {
            // Covers players online now; viewers who join later are handled by hideHeldFrom.
            for (Player other : Bukkit.getOnlinePlayers()) {
                if (!other.getUniqueId().equals(player.getUniqueId())) {
                    other.hidePlayer(plugin, player);
                }
            }
        }

        // The array lets the timeout lambda see the Held created after scheduling. The task runs
        // no earlier than the next tick, by which time session[0] is set.
        Held[] session = new Held[1];
        // The delay is in ticks: 120 s gives 2,400. Sub-second parts are truncated, and there is a
        // 1-tick minimum.
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Compare the session, not just the key: a completed verify + re-join replaces this
            // entry, and the old timer must not kick the new session.
            if (held.get(player.getUniqueId()) == session[0]) {
                onTimeout.accept(player);
            }
        }, Math.max(1L, timeout.toSeconds() * 20L));

        session[0] = new Held(anchor, task);
        // A previous hold's timer is not cancelled here; its identity check no longer matches, so
        // it does nothing.
        held.put(player.getUniqueId(), session[0]);
        return session[0];
    }

    public boolean isCurrentSession(UUID uuid, Object token) {
        // A null token never matches, even when there is no hold.
        return token != null && held.get(uuid) == token;
    }

    public void applyBlindness(Player player) {
        if (config.get().applyBlindness()) {
            // -1 duration means infinite; amplifier 0, with no ambient flag, particles or icon.
            player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, -1, 0, false, false, false));
        }
    }

    /** Hides every held player from {@code viewer} when hiding is enabled. */
    public void hideHeldFrom(Player viewer) {
        if (held.isEmpty() || !config.get().hideFromOthers()) {
            return;
        }
        for (UUID uuid : held.keySet()) {
            Player heldPlayer = Bukkit.getPlayer(uuid);
            if (heldPlayer != null && !heldPlayer.getUniqueId().equals(viewer.getUniqueId())) {
                viewer.hidePlayer(plugin, heldPlayer);
            }
        }
    }

    /** Success path: ends the hold, removes blindness and shows the player again. */
    public void release(Player player) {
        Held state = held.remove(player.getUniqueId());
        if (state != null) {
            state.timeoutTask().cancel();
        }
        player.removePotionEffect(PotionEffectType.BLINDNESS);
        // Visibility was suppressed on entry; it must always be restored, regardless of config.
        for (Player other : Bukkit.getOnlinePlayers()) {
            other.showPlayer(plugin, player);
        }
    }

    /** Drops the hold and its timeout without touching the player. */
    public void discard(UUID uuid) {
        Held state = held.remove(uuid);
        if (state != null) {
            state.timeoutTask().cancel();
        }
    }

    /** Disconnect path: drops the entry and shows the player to the others again. */
    public void forget(Player player) {
        discard(player.getUniqueId());
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (!other.getUniqueId().equals(player.getUniqueId())) {
                other.showPlayer(plugin, player);
            }
        }
    }

    /** On disable, so a reload does not strand everyone in blackness. */
    public void releaseAll() {
        // Iterates a copy because release and discard remove entries from the map.
        for (UUID uuid : Set.copyOf(held.keySet())) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                release(player);
            } else {
                discard(uuid);
            }
        }
    }

    public boolean isHeld(UUID uuid) {
        return held.containsKey(uuid);
    }

    public Location anchorOf(UUID uuid) {
        Held state = held.get(uuid);
        return state == null ? null : state.anchor();
    }

    public int heldCount() {
        return held.size();
    }
}
