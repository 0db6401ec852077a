// Stand-in for Paper's API (the host), which no registry serves here: only what the plugin and the example server use.
package org.bukkit.entity;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** A connected player of the stand-in server, with the permissions given at login. */
public class Player implements CommandSender, OfflinePlayer {
    private final Server server;
    private final String name;
    private final UUID uuid;
    private final Set<String> permissions;
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    private volatile Location location = new Location(0, 64, 0);
    private volatile boolean connected = true;

    public Player(Server server, String name, Set<String> permissions) {
        this.server = server;
        this.name = name;
        // This matches the UUID an offline-mode server derives from the name. An online-mode
        // server uses the account's UUID instead.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.permissions = permissions;
    }

    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only the exact names given at login count. There is no operator status, permission
        // default or child permission as in Bukkit.
        return permissions.contains(permission);
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[to " + name + "] " + Server.plain(message));
    }

    public Component displayName() {
        return Component.text(name);
    }

    public InetSocketAddress getAddress() {
        // This is a fixed loopback address. Paper returns the client's own remote address and
        // port.
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), 25565);
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /** The stand-in world has no vehicles. */
    public boolean isInsideVehicle() {
        return false;
    }

    public boolean leaveVehicle() {
        return false;
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.type(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return effects.values();
    }

    public void hidePlayer(Plugin plugin, Player other) {
        hidden.add(other.getUniqueId());
    }

    public void showPlayer(Plugin plugin, Player other) {
        hidden.remove(other.getUniqueId());
    }

    public boolean canSee(Player other) {
        return !hidden.contains(other.getUniqueId());
    }

    public boolean isConnected() {
        return connected;
    }

    /** Disconnects the player, which fires the quit event. */
    public void kick(Component reason, PlayerKickEvent.Cause cause) {
        // Paper first fires a PlayerKickEvent that plugins can cancel or change. Here no kick
        // event fires, and the cause is ignored.
        if (connected) {
            server.print("[kick " + name + "] " + Server.plain(reason));
            server.quit(this);
        }
    }

    public void disconnect() {
        connected = false;
    }
}
