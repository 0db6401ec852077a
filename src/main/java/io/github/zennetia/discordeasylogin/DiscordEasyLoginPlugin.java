package io.github.zennetia.discordeasylogin;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Paper entry point and owner of the lockdown state. Fields read by the async pre-login event, the
 * prune timer and webhook delivery are volatile.
 */
public final class DiscordEasyLoginPlugin extends JavaPlugin {

    /** The name and main class this plugin was published under before. */
    private static final String FORMER_NAME = "EasyGuard";
    /**
     * Checked against the main class of whatever plugin is registered as FORMER_NAME, so an
     * unrelated plugin with that name does not trigger the warning.
     */
    private static final String FORMER_MAIN_CLASS =
            "io.github.zennetia.easyguard.EasyGuardPlugin";

    /** Last successfully loaded configuration; null until the first load succeeds. */
    private volatile DiscordEasyLoginConfig config;
    /** True while the configuration could not be loaded. Starts true so logins are denied
     *  until the first successful load. */
    private volatile boolean configFailed = true;
    /** Operator-requested lockdown ({@code /discordeasylogin lockdown on}). */
    private volatile boolean manualLockdown;

    /**
     * Built once and kept for the plugin's lifetime; reloads do not replace it.
     */
    private final CodeGenerator codeGenerator = new CodeGenerator();
    private volatile VerificationManager verification;
    private volatile TrustedSessionStore trustedSessions;
    private volatile DiscordWebhookNotifier notifier;

    /**
     * Assigned once at the start of onEnable, before any listener or command can reach them.
     */
    private LimboManager limbo;
    private GateService gate;

    // ------------------------------------------------------------------ lifecycle

    @Override
    public void onEnable() {
        // Constructed before loading, so listeners and commands have them even if loading fails.
        this.limbo = new LimboManager(this, this::config);
        this.gate = new GateService(this);

        // Registered before loading. Because configFailed starts true, logins are refused even
        // when loading fails below.
        getServer().getPluginManager().registerEvents(new LockdownListener(this), this);
        getServer().getPluginManager().registerEvents(new GateListener(this, gate), this);
        registerCommands();

        // Before the config loads: the copy has to happen on first startup for the migration
        // to be of any use.
        migrateFromFormerName();
        warnIfFormerJarInstalled();

        String failure = loadEverything();
        // Prune expired trusted sessions every ten minutes, also after a failed load so that a
        // fixing reload is covered. Delay and period are both 20 ticks/s × 60 × 10 = 12,000 ticks.
        Bukkit.getScheduler().runTaskTimerAsynchronously(this,
                this::pruneSessions,
                20L * 60L * 10L, 20L * 60L * 10L);
        if (failure != null) {
            configFailed = true;
            getLogger().severe("DiscordEasyLogin could not start: " + failure);
            getLogger().severe("The server is now LOCKED DOWN - all logins are denied "
                    + "until this is fixed.");
            return;
        }

        configFailed = false;
        announceState();
        // Informational only.
        String current = System.getenv(DiscordEasyLoginConfig.WEBHOOK_ENV_VAR);
        // Logging only; nothing in this method reads the webhook value.
        if ((current == null || current.isBlank())
                && System.getenv(DiscordEasyLoginConfig.LEGACY_WEBHOOK_ENV_VAR) != null) {
            getLogger().info("Using the webhook from " + DiscordEasyLoginConfig.LEGACY_WEBHOOK_ENV_VAR
                    + ". It still works; " + DiscordEasyLoginConfig.WEBHOOK_ENV_VAR
                    + " is its new name.");
        }
    }

    @Override
    public void onDisable() {
        // Held players cannot finish verifying once the plugin is gone.
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            // Iterates a copy because kicking changes the online set. The null check covers a
            // disable before onEnable assigned limbo.
            if (limbo != null && limbo.isHeld(player.getUniqueId())) {
                player.kick(Component.text(
                        "DiscordEasyLogin is shutting down; verification cancelled.", NamedTextColor.RED),
                        PlayerKickEvent.Cause.PLUGIN);
            }
        }
        // Clears whatever holds remain after the kicks: cancels timeouts and removes blindness.
        if (limbo != null) {
            limbo.releaseAll();
        }
        if (verification != null) {
            verification.clearAll();
        }
        if (trustedSessions != null) {
            try {
                // Saved on this thread because the plugin is going away, so no async save is
                // scheduled.
                trustedSessions.save();
            } catch (IOException e) {
                getLogger().log(Level.WARNING, "Could not persist trusted sessions on shutdown", e);
            }
        }
    }

    /**
     * Re-reads config.yml and rebuilds the services that depend on it. Returns {@code null} on
     * success, or an operator-facing reason on failure, in which case the server is locked down.
     *
     * <p>Limbo timeout tasks belong to {@link LimboManager} and are left running.
     */
    public String reloadDiscordEasyLogin() {
        // Without this, getConfig() keeps returning the values cached before the file changed.
        reloadConfig();
        String failure = loadEverything();
        if (failure != null) {
            // DiscordEasyLoginConfig.load throws before anything is committed, so the previous
            // config stays and its lockdown messages can still be shown.
            configFailed = true;
            getLogger().severe("DiscordEasyLogin reload failed: " + failure
                    + " - server LOCKED DOWN.");
            return failure;
        }
        configFailed = false;
        announceState();
        // Reload clears only configFailed; the manual flag survives and keeps logins refused.
        if (manualLockdown) {
            getLogger().warning("DiscordEasyLogin reloaded, but the manual lockdown is still on - "
                    + "run '/discordeasylogin lockdown off' to allow logins.");
        }
        return null;
    }

    /**
     * Needs config to be non-null; it is called only after a successful load.
     */
    private void announceState() {
        if (!config.enabled()) {
            getLogger().warning("DiscordEasyLogin is installed but 'enabled: false' in config.yml - "
                    + "players can join WITHOUT a Discord code.");
            return;
        }
        // toHours truncates: a 90-minute trust window prints as "1h".
        getLogger().info("DiscordEasyLogin active: codes go to " + config.webhookEndpoint().getHost()
                + ", trust window " + config.trustDuration().toHours() + "h"
                + (config.pingUserIds().isEmpty() ? "" : ", pinging " + config.pingUserIds().size() + " user(s)")
                + ".");
    }

    /** Loads config and sessions and constructs everything downstream. Null means success. */
    private String loadEverything() {
        try {
            saveDefaultConfig();
            DiscordEasyLoginConfig loaded = DiscordEasyLoginConfig.load(getConfig());

            // The store is created and read from disk only once. Later reloads reuse it, so
            // in-memory trust is kept and the file is not re-read.
            TrustedSessionStore sessions = trustedSessions;
            if (sessions == null) {
                sessions = new TrustedSessionStore(
                        getDataFolder().toPath().resolve("sessions.properties"),
                        System::currentTimeMillis);
                sessions.load();
            }
            // Committed only once the config and the sessions have loaded.
            config = loaded;
            trustedSessions = sessions;
            notifier = new DiscordWebhookNotifier(
                    loaded.webhookEndpoint(), loaded.webhookTimeout(),
                    loaded.webhookUsername(), loaded.pingUserIds());

            // Durations become milliseconds, e.g. a 5-minute code TTL becomes 300,000.
            VerificationManager.Limits limits = new VerificationManager.Limits(
                    loaded.codeTtl().toMillis(), loaded.maxAttempts(),
                    loaded.perPlayerCooldown().toMillis(), loaded.maxCodesPerMinute());
            // After the first load the existing manager is reused; only its limits are replaced.
            if (verification == null) {
                verification = new VerificationManager(limits, System::currentTimeMillis);
            } else {
                verification.configure(limits);
            }
            return null;
        } catch (IllegalArgumentException e) {
            // Operator error - the message says what to fix.
            return e.getMessage();
        } catch (IOException e) {
            // Only the first load reads the sessions file, so later reloads cannot end up here.
            return "could not read sessions file: " + e.getMessage();
        } catch (RuntimeException e) {
            // IllegalArgumentException is a RuntimeException, so its catch must stay above this
            // one. Operator mistakes log only their message, while anything else gets a stack
            // trace.
            getLogger().log(Level.SEVERE, "Unexpected error while loading DiscordEasyLogin", e);
            return e.toString();
        }
    }

    /**
     * One-time copy of the former data folder's settings and trusted sessions, done only while
     * this plugin has no config.yml yet and the former folder exists.
     */
    private void migrateFromFormerName() {
        var current = getDataFolder().toPath();
        // A sibling of this data folder, i.e. plugins/EasyGuard.
        var former = current.resolveSibling(FORMER_NAME);
        // The config.yml check makes this one-time: once it has been copied, or created by
        // saveDefaultConfig, later startups skip it.
        if (Files.exists(current.resolve("config.yml")) || !Files.isDirectory(former)) {
            return;
        }
        try {
            Files.createDirectories(current);
            for (String name : List.of("config.yml", "sessions.properties")) {
                var source = former.resolve(name);
                if (Files.isRegularFile(source)) {
                    // Without copy options, Files.copy refuses an existing target. That surfaces
                    // as the IOException below and stops the remaining copies.
                    Files.copy(source, current.resolve(name));
                }
            }
            getLogger().info("Copied your settings and trusted sessions from plugins/" + FORMER_NAME
                    + "/ (this plugin's former name). Once everything works, you can delete that folder.");
        } catch (IOException e) {
            getLogger().log(Level.WARNING, "Could not copy settings from plugins/" + FORMER_NAME + "/", e);
        }
    }

    /**
     * Warns only if the plugin registered under the former name really is the old jar, checked
     * by its main class.
     */
    private void warnIfFormerJarInstalled() {
        Plugin former = getServer().getPluginManager().getPlugin(FORMER_NAME);
        if (former != null && FORMER_MAIN_CLASS.equals(former.getPluginMeta().getMainClass())) {
            getLogger().warning("The old " + FORMER_NAME + " jar is still installed. It is this plugin "
                    + "under its former name - remove it from plugins/ and restart, or players will need two "
                    + "codes.");
        }
    }

    private void registerCommands() {
        // The command objects capture gate, so gate must already be constructed before this call.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            event.registrar().register("verify", "Submit your DiscordEasyLogin code", List.of(),
                    new VerifyCommand(this, gate));
            event.registrar().register("discordeasylogin", "DiscordEasyLogin administration",
                    List.of("dlogin"), new DiscordEasyLoginCommand(this));
        });
    }

    // ------------------------------------------------------------------ housekeeping

    private void pruneSessions() {
        // Can run before any load has succeeded and the store exists.
        if (trustedSessions == null) {
            return;
        }
        // The file is written only when something was removed, not on every ten-minute tick.
        if (trustedSessions.prune() > 0) {
            try {
                trustedSessions.save();
            } catch (IOException e) {
                getLogger().log(Level.WARNING, "Could not persist trusted sessions", e);
            }
        }
    }

    // ------------------------------------------------------------------ accessors

    public DiscordEasyLoginConfig config() {
        // Read the volatile field once so the null check and the return see the same value.
        DiscordEasyLoginConfig current = config;
        if (current == null) {
            throw new IllegalStateException("DiscordEasyLogin config is not loaded");
        }
        return current;
    }

    /** Null-safe accessor for the pre-login listener, which must not assume success. */
    public DiscordEasyLoginConfig configOrNull() {
        return config;
    }

    public boolean isLockedDown() {
        // Either flag alone denies logins. Turning the manual lockdown off does not lift a config
        // failure.
        return configFailed || manualLockdown;
    }

    public boolean isConfigFailed() {
        return configFailed;
    }

    public boolean isManualLockdown() {
        return manualLockdown;
    }

    public void setManualLockdown(boolean on) {
        this.manualLockdown = on;
    }

    public CodeGenerator codeGenerator() {
        return codeGenerator;
    }

    /**
     * Null until the first successful load, as are trustedSessions() and notifier().
     */
    public VerificationManager verification() {
        return verification;
    }

    public TrustedSessionStore trustedSessions() {
        return trustedSessions;
    }

    public DiscordWebhookNotifier notifier() {
        return notifier;
    }

    public LimboManager limbo() {
        return limbo;
    }
}
