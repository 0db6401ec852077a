package io.github.zennetia.discordeasylogin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

/**
 * Refuses every connection while DiscordEasyLogin is locked down.
 */
public final class LockdownListener implements Listener {

    /**
     * Used only when no config has ever loaded, so no configured message exists.
     */
    private static final Component FALLBACK_REASON = Component.text(
            "This server is locked down: DiscordEasyLogin could not start.", NamedTextColor.RED);

    private final DiscordEasyLoginPlugin plugin;

    public LockdownListener(DiscordEasyLoginPlugin plugin) {
        this.plugin = plugin;
    }

    /** Runs first, so later handlers already see the denial. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        deny(event);
    }

    /** Denies again at HIGHEST in case another plugin allowed the login in between. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPreLoginFinal(AsyncPlayerPreLoginEvent event) {
        deny(event);
    }

    private void deny(AsyncPlayerPreLoginEvent event) {
        // Rechecked for every event, so toggling lockdown takes effect on the next connection
        // attempt.
        if (!plugin.isLockedDown()) {
            return;
        }
        DiscordEasyLoginConfig cfg = plugin.configOrNull();
        Component reason;
        if (cfg == null) {
            // Config never loaded. Kick everyone rather than let anyone in.
            reason = FALLBACK_REASON;
        } else if (plugin.isConfigFailed()) {
            // A failed reload keeps the previous config, so its messages are still available here.
            reason = Text.render(cfg.messages().kickLockdown());
        } else {
            reason = Text.render(cfg.messages().kickManualLockdown());
        }
        // Applied by both handlers, so the final result is a denial whatever ran in between.
        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, reason);
    }
}
