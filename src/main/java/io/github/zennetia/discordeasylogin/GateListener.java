/*
 * Connects server events to the gate. Joins, quits and chat go to GateService, while movement,
 * commands, interaction and item drops by a held player are undone or cancelled. Whether a player
 * is held is looked up in the plugin's limbo on each event, so the listener keeps no state of its
 * own. Chat arrives off the main thread and is handed back to it before the code is checked.
 */
package io.github.zennetia.discordeasylogin;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Locale;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Hands joins, quits and chat to {@link GateService} and keeps held players from acting.
 */
public final class GateListener implements Listener {

    /**
     * The plugin supplies the current config and limbo on every call, so a reload takes effect
     * without re-registering the listener.
     */
    private final DiscordEasyLoginPlugin plugin;
    private final GateService gate;

    public GateListener(DiscordEasyLoginPlugin plugin, GateService gate) {
        this.plugin = plugin;
        this.gate = gate;
    }

    /**
     * LOWEST runs before the other handlers, so the join message is dropped and the hold is in
     * place before they run.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // GateService.submit announces the join once the player is verified.
        if (gate.onJoin(player) && plugin.config().suppressJoinMessage()) {
            // The message is removed only when gate.onJoin returns true and the config asks for
            // it.
            event.joinMessage(null);
        }
        // Players already held stay hidden from the newcomer.
        plugin.limbo().hideHeldFrom(player);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // The hold is dropped first, then the record of the code the player last used, so a rejoin
        // starts with neither.
        gate.onQuit(event.getPlayer());
        gate.forgetRecentCode(event.getPlayer().getUniqueId());
    }

    /** Runs off the main thread: the code is checked on the main thread. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        // The message is flattened to plain text, so any formatting is ignored when the code is
        // compared.
        String text = PlainTextComponentSerializer.plainText().serialize(event.message());
        if (isHeld(player)) {
            // Nobody else sees what a held player types.
            event.setCancelled(true);
            // The player and text are captured and submitted one tick later on the main thread.
            // This is why the tests tick once after each chat before checking the reply.
            Bukkit.getScheduler().runTask(plugin, () -> gate.submit(player, text));
        } else if (gate.isEchoOfUsedCode(player, text)) {
            event.setCancelled(true);
        }
    }

    /** Turning the head does not change the position and stays allowed. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onMove(PlayerMoveEvent event) {
        // anchorOf returns null for players who are not held, so their movement is never touched.
        Location anchor = plugin.limbo().anchorOf(event.getPlayer().getUniqueId());
        if (anchor != null && event.hasChangedPosition() && plugin.config().freezeMovement()) {
            // A copy is set, so whatever later handlers do to the event's destination cannot
            // change the stored anchor.
            event.setTo(anchor.clone());
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        // Only the first word counts, lower-cased. For example, "/Verify ABC" gives "/verify" and
        // passes, while "/dlogin status" is refused even for a held player with the admin
        // permission.
        String label = event.getMessage().split(" ", 2)[0].toLowerCase(Locale.ROOT);
        if (!label.equals("/verify")) {
            refuse(event.getPlayer(), event);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInteract(PlayerInteractEvent event) {
        refuse(event.getPlayer(), event);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDrop(PlayerDropItemEvent event) {
        refuse(event.getPlayer(), event);
    }

    /**
     * A player who is not held is left alone, so these events only cost a lookup for everyone
     * else.
     */
    private void refuse(Player player, Cancellable event) {
        if (isHeld(player)) {
            event.setCancelled(true);
            // Each refused action sends the message again. The tests count three of them for a
            // command, an interaction and a drop.
            player.sendMessage(Text.render(plugin.config().messages().blockedAction()));
        }
    }

    private boolean isHeld(Player player) {
        return plugin.limbo().isHeld(player.getUniqueId());
    }
}
