package io.github.zennetia.discordeasylogin;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerKickEvent;

/**
 * Orchestrates the verification flow: holding joining players, delivering their code to Discord
 * and checking what they submit.
 */
public final class GateService {

    /**
     * A successful code is recognised as a chat echo for 5,000 ms afterwards.
     */
    private static final long ECHO_WINDOW_MILLIS = 5_000L;

    /** A code that just completed a login, kept briefly so a chat echo of it can be recognised. */
    private record UsedCode(String code, long until) {}

    private final DiscordEasyLoginPlugin plugin;
    /**
     * At most one entry per player; a newer success overwrites it. Expired entries are removed
     * lazily on lookup or by forgetRecentCode.
     */
    private final Map<UUID, UsedCode> recentlyUsed = new ConcurrentHashMap<>();

    public GateService(DiscordEasyLoginPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Called on join. Returns {@code true} if the player was put into limbo, {@code false} when
     * the gate is disabled, the player may bypass it, or the player is still trusted.
     */
    public boolean onJoin(Player player) {
        // Throws until a config has loaded; until then LockdownListener refuses every login.
        DiscordEasyLoginConfig cfg = plugin.config();
        if (!cfg.enabled() || player.hasPermission("discordeasylogin.bypass")) {
            return false;
        }

        if (plugin.trustedSessions().isTrusted(player.getUniqueId())) {
            // Recently verified players skip the code.
            return false;
        }

        // A rate-limited player is still held (blinded, and hidden if configured) until the
        // deferred kick. No code is issued or sent.
        if (!plugin.verification().canIssue(player.getUniqueId())) {
            // Rate limited: held and kicked on the next tick, without sending anything to Discord.
            plugin.limbo().hold(player, cfg.verifyTimeout(), this::onTimeout);
            kickLater(player, Text.render(cfg.messages().kickRateLimited()), PlayerKickEvent.Cause.PLUGIN);
            return true;
        }

        // The token lets deliver() ignore a result that arrives after this hold has ended or been
        // replaced.
        Object session = plugin.limbo().hold(player, cfg.verifyTimeout(), this::onTimeout);
        player.sendMessage(Text.render(cfg.messages().prompt()));
        player.sendMessage(Text.render(cfg.messages().promptWaiting()));

        // One code per join: stored for verification here, delivered below.
        String code = plugin.codeGenerator().generate(cfg.codeLength());
        // Issued before the async send, so a /verify arriving before delivery finishes still finds
        // it.
        plugin.verification().issue(player.getUniqueId(), code);

        // "unknown" is what appears in the Discord message when no address is available.
        String address = player.getAddress() == null
                ? "unknown" : player.getAddress().getAddress().getHostAddress();

        // Network off the main thread; the timeout task still bounds how long the player is held.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> deliver(player, session, code, address));
        return true;
    }

    /**
     * Runs off the main thread. Anything that touches the player or the hold is moved back with
     * runTask.
     */
    private void deliver(Player player, Object session, String code, String address) {
        DiscordEasyLoginConfig cfg = plugin.config();
        // toMinutes truncates: a 90-second TTL reads "1 minute(s)".
        String body = cfg.discordMentionPrefix() + Text.fill(cfg.messages().discordTemplate(),
                "player", player.getName(),
                "uuid", player.getUniqueId().toString(),
                "ip", address,
                "code", code,
                "ttl", cfg.codeTtl().toMinutes() + " minute(s)");
        // Blocks this async thread for up to the webhook timeout given to the notifier.
        DiscordWebhookNotifier.Delivery delivery = plugin.notifier().send(body);
        if (delivery.delivered()) {
            return;
        }
        plugin.getLogger().warning("Could not deliver a verification code to Discord for "
                + player.getName() + ": " + delivery.detail() + ".");

        if (cfg.logCodeToConsoleOnFailure()) {
            // Fallback: the code goes to the console only, never to the player.
            plugin.getLogger().warning("Verification code for " + player.getName()
                    + " is: " + code + " (valid " + cfg.codeTtl().toMinutes() + " minute(s))");
        }

        Bukkit.getScheduler().runTask(plugin, () -> {
            // The player may have quit or re-joined (a new hold) while the send was in flight. The
            // identity check turns such stale results into no-ops.
            if (!player.isConnected() || !plugin.limbo().isCurrentSession(player.getUniqueId(), session)) {
                return;
            }
            // With the console fallback the issued code stays pending.
            if (cfg.logCodeToConsoleOnFailure()) {
                player.sendMessage(Text.render(cfg.messages().discordDown()));
                return;
            }
            // Without a fallback the player cannot get the code, so drop it and kick.
            plugin.verification().cancel(player.getUniqueId());
            player.kick(Text.render(cfg.messages().kickUnavailable()), PlayerKickEvent.Cause.PLUGIN);
        });
    }

    /** Handles one code submission from a player. */
    public void submit(Player player, String input) {
        DiscordEasyLoginConfig cfg = plugin.config();
        UUID uuid = player.getUniqueId();

        // Checked before verify(), so a player who is not held never uses an attempt.
        if (!plugin.limbo().isHeld(uuid)) {
            // A second /verify after a successful login is just a harmless miss - say so rather
            // than silently swallowing the command.
            player.sendMessage(Text.render(cfg.messages().noPending()));
            return;
        }

        switch (plugin.verification().verify(uuid, input)) {
            case SUCCESS -> {
                // Stores the normalised input: " ab12c " becomes "AB12C", so an echo matches
                // regardless of case and surrounding spaces.
                recentlyUsed.put(uuid, new UsedCode(normalise(input), System.currentTimeMillis() + ECHO_WINDOW_MILLIS));
                // Release cancels the hold's timeout before trust is recorded.
                plugin.limbo().release(player);
                plugin.trustedSessions().trust(uuid, cfg.trustDuration().toMillis());
                // Trust is already recorded in memory; only the file write is deferred.
                saveSessionsAsync();
                player.sendMessage(Text.render(cfg.messages().success(), "player", player.getName()));
                // With the join message suppressed, announce the join once the player is verified.
                if (cfg.suppressJoinMessage()) {
                    Bukkit.broadcast(Component.translatable("multiplayer.player.joined",
                            player.displayName()).color(NamedTextColor.YELLOW));
                }
                plugin.getLogger().info(player.getName() + " passed DiscordEasyLogin verification.");
            }
            // Read after verify(), so the count already includes this wrong attempt.
            case WRONG_CODE -> player.sendMessage(Text.render(cfg.messages().wrongCode(),
                    "attempts", Integer.toString(plugin.verification().attemptsLeft(uuid))));
            case EXPIRED -> player.kick(Text.render(cfg.messages().expired()), PlayerKickEvent.Cause.PLUGIN);
            case OUT_OF_ATTEMPTS -> {
                plugin.getLogger().warning(player.getName()
                        + " was kicked after too many wrong DiscordEasyLogin codes.");
                player.kick(Text.render(cfg.messages().kickOutOfAttempts()), PlayerKickEvent.Cause.PLUGIN);
            }
            case NO_PENDING -> player.sendMessage(Text.render(cfg.messages().noPending()));
            default -> { }
        }
    }

    /** True if {@code text} is the code this player used within the last few seconds. */
    public boolean isEchoOfUsedCode(Player player, String text) {
        UsedCode used = recentlyUsed.get(player.getUniqueId());
        if (used == null) {
            return false;
        }
        // Strictly greater, so the millisecond equal to until still counts as inside the window.
        if (System.currentTimeMillis() > used.until()) {
            // The two-argument remove only deletes this exact entry, so a newer success stored
            // meanwhile is kept.
            recentlyUsed.remove(player.getUniqueId(), used);
            return false;
        }
        return used.code().equals(normalise(text));
    }

    public void onQuit(Player player) {
        // Cancels the hold's timeout and shows the player to the others again.
        plugin.limbo().forget(player);
        // The pending code goes with the hold.
        plugin.verification().cancel(player.getUniqueId());
    }

    /** Drops the remembered used code for this player. */
    public void forgetRecentCode(UUID uuid) {
        recentlyUsed.remove(uuid);
    }

    /**
     * Runs on the main thread from the limbo timeout task.
     */
    private void onTimeout(Player player) {
        DiscordEasyLoginConfig cfg = plugin.config();
        plugin.verification().cancel(player.getUniqueId());
        if (player.isConnected()) {
            player.kick(Text.render(cfg.messages().kickTimeout()), PlayerKickEvent.Cause.PLUGIN);
        }
    }

    private void kickLater(Player player, Component reason,
                           PlayerKickEvent.Cause cause) {
        // Rechecks the connection because the player may leave before the next tick.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player.isConnected()) {
                player.kick(reason, cause);
            }
        });
    }

    private static String normalise(String input) {
        // Null becomes "". Locale.ROOT keeps the case mapping independent of the server's default
        // locale.
        return input == null ? "" : input.trim().toUpperCase(Locale.ROOT);
    }

    /** Writes the sessions file off the main thread so a correct code does not stall the tick. */
    private void saveSessionsAsync() {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                plugin.trustedSessions().save();
            } catch (IOException e) {
                plugin.getLogger().log(Level.WARNING, "Could not persist trusted sessions", e);
            }
        });
    }
}
