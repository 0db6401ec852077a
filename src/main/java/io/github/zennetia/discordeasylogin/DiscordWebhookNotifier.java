/*
 * Checks a configured webhook URL and posts messages to it as JSON. validateEndpoint is static: it
 * turns the raw setting into a URI, or throws with a message that names the setting to change.
 * That URI, a timeout, a sender name and the user ids to ping go into the constructor, which
 * builds one HttpClient that every send reuses. send writes the JSON by hand through quote, adds a
 * mention for each ping id and reports the result as a Delivery instead of throwing.
 */
package io.github.zennetia.discordeasylogin;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/** Posts verification codes to a Discord webhook. */
public final class DiscordWebhookNotifier {

    /** Outcome of one post; {@code detail} says what happened, for the log. */
    public record Delivery(boolean delivered, String detail) {
    }

    /**
     * Hosts accepted without the override. A subdomain such as canary.discord.com also matches,
     * but a name that only ends in the same letters, such as evildiscord.com, does not.
     */
    private static final List<String> DISCORD_HOSTS = List.of("discord.com", "discordapp.com");

    private final URI endpoint;
    private final Duration timeout;
    private final String username;
    private final List<String> pingUserIds;
    private final HttpClient client;

    /**
     * The timeout is used twice: here as the client's connect timeout, and in send as the timeout
     * for each request.
     */
    public DiscordWebhookNotifier(URI endpoint, Duration timeout, String username, List<String> pingUserIds) {
        this.endpoint = endpoint;
        this.timeout = timeout;
        this.username = username;
        this.pingUserIds = pingUserIds;
        this.client = HttpClient.newBuilder().connectTimeout(timeout).build();
    }

    /**
     * Checks the configured webhook URL. The message of the exception becomes the lockdown reason,
     * so it names the setting to fix. The URL itself is never echoed: it holds the webhook's token.
     */
    public static URI validateEndpoint(String raw, boolean allowNonDiscordHost) {
        // A missing or whitespace-only value gets its own message, naming both places the URL can
        // be set.
        if (raw == null || raw.isBlank()) {
            throw new IllegalArgumentException("no Discord webhook URL is set - set the "
                    + DiscordEasyLoginConfig.WEBHOOK_ENV_VAR + " environment variable or discord.webhook_url "
                    + "in config.yml");
        }
        URI uri;
        try {
            // Surrounding spaces are trimmed before parsing. The trimmed value itself is not kept,
            // only the parsed URI.
            uri = new URI(raw.trim());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("the Discord webhook URL is not a valid URL");
        }
        // A URL without a scheme, such as discord.com/api/webhooks/1/x, has a null scheme. It
        // becomes "" here, so the check below refuses it rather than failing on null.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!uri.isAbsolute() || uri.getHost() == null || !(scheme.equals("https") || scheme.equals("http"))) {
            throw new IllegalArgumentException("the Discord webhook URL must be an absolute http(s) URL with a host");
        }
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        // A host passes if it equals a listed host or ends with a dot plus that host. For example,
        // canary.discord.com ends with ".discord.com", but evildiscord.com neither equals nor ends
        // with it.
        boolean discord = DISCORD_HOSTS.stream().anyMatch(d -> host.equals(d) || host.endsWith("." + d));
        // A host outside the list passes only when allowNonDiscordHost is true. The tests use this
        // to point at a loopback server.
        if (!discord && !allowNonDiscordHost) {
            throw new IllegalArgumentException("the webhook host '" + host + "' is not Discord's (discord.com, "
                    + "discordapp.com) - set discord.allow_non_discord_host: true to allow it");
        }
        return uri;
    }

    /**
     * Posts {@code body}, followed by a mention of each ping user. Blocks for at most about twice
     * the timeout (connect, then response) and never throws.
     */
    public Delivery send(String body) {
        // Mentions go at the end of the text. For example, body "a\nb" with ping id
        // 12345678901234567 becomes "a\nb <@12345678901234567>".
        StringBuilder content = new StringBuilder(body);
        for (String id : pingUserIds) {
            content.append(" <@").append(id).append('>');
        }
        // allowed_mentions parses no mention types on its own and lists only the configured ids.
        // So in Discord only these users can be pinged, whatever the body contains.
        String users = pingUserIds.stream().map(DiscordWebhookNotifier::quote).collect(Collectors.joining(","));
        String json = "{\"username\":" + quote(username) + ",\"content\":" + quote(content.toString())
                + ",\"allowed_mentions\":{\"parse\":[],\"users\":[" + users + "]}}";
        HttpRequest request = HttpRequest.newBuilder(endpoint)
                .timeout(timeout)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build();
        try {
            // The response body is discarded. Only the status code decides the outcome.
            int status = client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
            // Any 2xx status counts as delivered. For example, 204 / 100 is 2, while 500 / 100 is
            // 5.
            return new Delivery(status / 100 == 2, "HTTP " + status);
        } catch (IOException e) {
            // toString keeps the exception's class name, such as ConnectException, in the detail
            // for the log.
            return new Delivery(false, e.toString());
        } catch (InterruptedException e) {
            // The interrupt flag is set again so the caller can still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
            return new Delivery(false, "interrupted");
        }
    }

    /** A JSON string literal. */
    private static String quote(String text) {
        // For example, Easy"Login becomes "Easy\"Login", with the surrounding quotes added.
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                default -> out.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return out.append('"').toString();
    }
}
