package io.github.zennetia.discordeasylogin;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Parsed, immutable view of {@code config.yml}. Built once by {@link #load(FileConfiguration)},
 * which throws with a readable message on bad values - the plugin then locks the server down rather
 * than running with defaults the owner did not choose.
 *
 * <p>Player-facing text is read from the {@code messages} section, with built-in fallbacks.
 */
public record DiscordEasyLoginConfig(

        // --- master switch ---
        /** Whether the verification gate is on. */
        boolean enabled,

        // --- webhook ---
        URI webhookEndpoint,
        String webhookUsername,
        Duration webhookTimeout,
        /** Text placed before the mentions in the Discord post. */
        String discordMentionPrefix,
        /** Discord user IDs to mention by name on every code request (right-click a user, Copy User ID). */
        List<String> pingUserIds,

        // --- codes ---
        int codeLength,
        Duration codeTtl,
        int maxAttempts,
        Duration perPlayerCooldown,
        int maxCodesPerMinute,

        // --- verification ---
        Duration verifyTimeout,
        boolean freezeMovement,
        boolean applyBlindness,
        boolean hideFromOthers,
        boolean suppressJoinMessage,

        // --- trusted sessions ---
        Duration trustDuration,

        // --- fallback ---
        boolean logCodeToConsoleOnFailure,

        // --- messages ---
        Messages messages

) {
    /** Environment variable that supplies the webhook URL. */
    public static final String WEBHOOK_ENV_VAR = "DISCORDEASYLOGIN_WEBHOOK";

    /** Older name of {@link #WEBHOOK_ENV_VAR}, read when that one is unset or blank. */
    public static final String LEGACY_WEBHOOK_ENV_VAR = "EASYGUARD_DISCORD_WEBHOOK";

    /** Player-facing texts (MiniMessage) and the Discord post template. */
    public record Messages(
            String prompt,
            String promptWaiting,
            String success,
            String wrongCode,
            String expired,
            String noPending,
            String usage,
            String blockedAction,
            String discordDown,
            String kickTimeout,
            String kickOutOfAttempts,
            String kickUnavailable,
            String kickRateLimited,
            String kickLockdown,
            String kickManualLockdown,
            String discordTemplate) {
    }

    /** Max Discord user IDs to ping. */
    private static final int MAX_PING_USERS = 100;

    /**
     * Builds the config, reading the webhook from {@value #WEBHOOK_ENV_VAR} when that is set and
     * falling back to {@code discord.webhook_url} otherwise.
     */
    public static DiscordEasyLoginConfig load(FileConfiguration cfg) {
        // With no key present, the gate defaults to on.
        boolean enabled = cfg.getBoolean("enabled", true);

        boolean allowNonDiscordHost = cfg.getBoolean("discord.allow_non_discord_host", false);
        String envUrl = webhookFromEnvironment();
        // A non-blank environment value wins over config.yml. A blank or unset one falls back to
        // discord.webhook_url, which defaults to an empty string.
        String rawUrl = (envUrl != null && !envUrl.isBlank()) ? envUrl
                : cfg.getString("discord.webhook_url", "");
        // The host check is relaxed only when discord.allow_non_discord_host is true.
        URI endpoint = DiscordWebhookNotifier.validateEndpoint(rawUrl, allowNonDiscordHost);

        // Every bound is inclusive, so code.length accepts 6 through 32 and rejects 5 with a
        // message naming the key.
        int codeLength = requireRange(cfg.getInt("code.length", 8), 6, 32, "code.length");
        int maxAttempts = requireRange(cfg.getInt("code.max_attempts", 3), 1, 10, "code.max_attempts");
        int maxPerMinute = requireRange(cfg.getInt("code.max_per_minute", 20), 1, 500, "code.max_per_minute");
        // 0 allows a zero-length trust window, and 8760 hours is 365 days.
        int trustHours = requireRange(cfg.getInt("trust.duration_hours", 24), 0, 8760, "trust.duration_hours");

        // The arguments are positional and must follow the record's component order. Swapping two
        // Durations or two booleans would still compile.
        return new DiscordEasyLoginConfig(
                enabled,
                endpoint,
                webhookUsername(cfg.getString("discord.username", "EasyLogin")),
                Duration.ofSeconds(requireRange(cfg.getInt("discord.timeout_seconds", 5), 1, 30, "discord.timeout_seconds")),
                cfg.getString("discord.mention_prefix", ""),
                loadPingUserIds(cfg),
                codeLength,
                Duration.ofSeconds(requireRange(cfg.getInt("code.ttl_seconds", 300), 30, 3600, "code.ttl_seconds")),
                maxAttempts,
                Duration.ofSeconds(requireRange(cfg.getInt("code.cooldown_seconds", 10), 0, 600, "code.cooldown_seconds")),
                maxPerMinute,
                Duration.ofSeconds(requireRange(cfg.getInt("verification.timeout_seconds", 120), 15, 600, "verification.timeout_seconds")),
                cfg.getBoolean("verification.freeze_movement", true),
                cfg.getBoolean("verification.apply_blindness", true),
                cfg.getBoolean("verification.hide_from_others", true),
                cfg.getBoolean("verification.suppress_join_message", true),
                Duration.ofHours(trustHours),
                cfg.getBoolean("fallback.log_code_to_console_on_failure", true),
                loadMessages(cfg));
    }

    private static Messages loadMessages(FileConfiguration cfg) {
        return new Messages(
                msg(cfg, "prompt",
                        "<gold>DiscordEasyLogin</gold> <gray>|</gray> <white>A single-use code was sent to Discord. Paste it in chat to play.</white>"),
                msg(cfg, "prompt_waiting", "<gray>Contacting Discord...</gray>"),
                msg(cfg, "success", "<green>Verified. Welcome, <white><player></white>!</green>"),
                msg(cfg, "wrong_code", "<red>Wrong code.</red> <gray><attempts> attempt(s) left.</gray>"),
                msg(cfg, "expired", "<red>That code expired. Reconnect to get a new one.</red>"),
                msg(cfg, "no_pending", "<gray>You have nothing to verify.</gray>"),
                msg(cfg, "usage", "<gray>Usage: /verify <code></gray>"),
                msg(cfg, "blocked_action", "<red>Verify first: paste the code from Discord in chat.</red>"),
                msg(cfg, "discord_down",
                        "<red>Discord could not be reached.</red><newline><gray>Your code was written to the server console - ask the server owner for it.</gray>"),
                msg(cfg, "kick_timeout",
                        "<red>Verification timed out.</red><newline><gray>Reconnect and paste the code from Discord.</gray>"),
                msg(cfg, "kick_out_of_attempts",
                        "<red>Too many wrong codes.</red><newline><gray>Reconnect to request a new one.</gray>"),
                msg(cfg, "kick_unavailable",
                        "<red>Verification is unavailable right now.</red><newline><gray>The server could not reach Discord. Try again shortly.</gray>"),
                msg(cfg, "kick_rate_limited",
                        "<red>Too many verification requests.</red><newline><gray>Wait a moment and reconnect.</gray>"),
                msg(cfg, "kick_lockdown",
                        "<red>This server is locked down.</red><newline><gray>DiscordEasyLogin could not start, so logins are blocked.</gray>"),
                msg(cfg, "kick_manual_lockdown",
                        "<red>This server is locked down.</red><newline><gray>An administrator has paused all logins.</gray>"),
                cfg.getString("messages.discord_template",
                        "**Join request**\nPlayer: `<player>`\nUUID: `<uuid>`\nCode: **<code>**\nExpires in <ttl>."));
    }

    /**
     * Resolves the webhook URL from the environment, preferring {@value #WEBHOOK_ENV_VAR} over the
     * legacy {@value #LEGACY_WEBHOOK_ENV_VAR}.
     */
    static String webhookFromEnvironment() {
        // A blank current variable counts as unset. The legacy value is returned as it is, which
        // may be null or blank, and load treats both as absent.
        String current = System.getenv(WEBHOOK_ENV_VAR);
        if (current != null && !current.isBlank()) {
            return current;
        }
        return System.getenv(LEGACY_WEBHOOK_ENV_VAR);
    }

    /**
     * Validates the display name sent with each code request.
     *
     * <p>Discord rejects a webhook {@code username} that contains "discord" or "clyde", so such a
     * name is refused here at load time.
     */
    static String webhookUsername(String raw) {
        // Null is treated as empty and surrounding whitespace is trimmed before the checks, so "
        // EasyLogin " is stored as "EasyLogin".
        String name = raw == null ? "" : raw.trim();
        // The lowercase copy catches "Discord", "CLYDE" and similar casings; the stored name keeps
        // its original case.
        String lower = name.toLowerCase(Locale.ROOT);
        if (name.isEmpty() || name.length() > 80 || lower.contains("discord") || lower.contains("clyde")) {
            throw new IllegalArgumentException(
                    "discord.username must be 1-80 characters and must not contain 'discord' or 'clyde' "
                            + "(Discord rejects those), got '" + name + "'");
        }
        return name;
    }

    /**
     * Reads the Discord user IDs to mention by name on every code request. Each entry must be a
     * 17-20 digit user ID; duplicates are dropped.
     */
    static List<String> loadPingUserIds(FileConfiguration cfg) {
        List<String> ids = new ArrayList<>();
        // Each entry is turned into a string so that unquoted numeric IDs in YAML are also
        // accepted. One bad entry rejects the whole config.
        for (Object raw : cfg.getList("discord.ping_user_ids", List.of())) {
            String id = String.valueOf(raw).trim();
            if (!DISCORD_USER_ID.matcher(id).matches()) {
                throw new IllegalArgumentException("discord.ping_user_ids must contain Discord user IDs "
                        + "(17-20 digits; right-click your name with Developer Mode on -> Copy User ID), "
                        + "got '" + id + "'");
            }
            // The first occurrence keeps its position and later repeats are skipped.
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        // The cap counts unique IDs, so a list of 150 entries holding 60 distinct IDs passes.
        if (ids.size() > MAX_PING_USERS) {
            throw new IllegalArgumentException("discord.ping_user_ids can list at most " + MAX_PING_USERS
                    + " users, got " + ids.size());
        }
        // The returned list is immutable, keeping the record read-only.
        return List.copyOf(ids);
    }

    /**
     * matches() requires the whole trimmed string to be 17-20 ASCII-or-Unicode digits, with no
     * sign or spaces.
     */
    private static final Pattern DISCORD_USER_ID = Pattern.compile("\\d{17,20}");

    /**
     * The fallback is used only when the key is absent under messages.
     */
    private static String msg(FileConfiguration cfg, String key, String fallback) {
        return cfg.getString("messages." + key, fallback);
    }

    private static int requireRange(int value, int min, int max, String key) {
        if (value < min || value > max) {
            throw new IllegalArgumentException(key + " must be between " + min + " and " + max + ", got " + value);
        }
        return value;
    }
}
