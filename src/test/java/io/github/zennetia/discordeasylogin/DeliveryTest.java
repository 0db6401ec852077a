/*
 * Tests DiscordWebhookNotifier, Text and CodeGenerator on their own, without the plugin. Webhook
 * posts go to an HttpServer on loopback that stores each request body and answers by path. URL
 * validation, text filling and code generation are plain calls.
 */
package io.github.zennetia.discordeasylogin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.junit.jupiter.api.Test;

/** The webhook notifier, the text helpers and the code generator. */
class DeliveryTest {

    /**
     * Returns the message of the IllegalArgumentException that validateEndpoint must throw. The
     * test fails if nothing is thrown.
     */
    private static String refusal(String url, boolean allowNonDiscordHost) {
        return assertThrows(IllegalArgumentException.class,
                () -> DiscordWebhookNotifier.validateEndpoint(url, allowNonDiscordHost)).getMessage();
    }

    @Test
    void validateEndpointRules() {
        // A blank value must name both the environment variable and the config key.
        assertTrue(refusal(" ", false).contains("DISCORDEASYLOGIN_WEBHOOK"));
        assertTrue(refusal(" ", false).contains("discord.webhook_url"));
        // Each of these must be refused: text that does not parse as a URI, a URL with no scheme,
        // and an ftp URL.
        refusal("not a url", false);
        refusal("discord.com/api/webhooks/1/x", false);
        refusal("ftp://discord.com/api/webhooks/1/x", false);
        // evildiscord.com is not a subdomain of discord.com, so it is refused, and the message
        // names the override setting.
        assertTrue(refusal("https://evildiscord.com/api/webhooks/1/x", false).contains("discord.allow_non_discord_host"));
        // A loopback host is accepted only because the override is true.
        assertEquals("127.0.0.1", DiscordWebhookNotifier.validateEndpoint("http://127.0.0.1:8765/x", true).getHost());
        DiscordWebhookNotifier.validateEndpoint("https://canary.discord.com/api/webhooks/1/x", false);
        DiscordWebhookNotifier.validateEndpoint("https://discordapp.com/api/webhooks/1/x", false);
    }

    @Test
    void sendPostsUsernameContentAndAllowedMentions() throws Exception {
        List<String> bodies = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // /ok answers 204 and every other path answers 500, so one server covers both
            // outcomes.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 204 : 500, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            DiscordWebhookNotifier ok = new DiscordWebhookNotifier(URI.create(base + "/ok"), Duration.ofSeconds(5),
                    "Easy\"Login", List.of("12345678901234567"));
            assertEquals(new DiscordWebhookNotifier.Delivery(true, "HTTP 204"), ok.send("a\nb"));
            // The exact JSON: the escaped quote, \n for the newline, the mention added after the
            // body, and the same id as the only allowed user.
            assertEquals("{\"username\":\"Easy\\\"Login\",\"content\":\"a\\nb <@12345678901234567>\","
                    + "\"allowed_mentions\":{\"parse\":[],\"users\":[\"12345678901234567\"]}}", bodies.get(0));
            DiscordWebhookNotifier failing = new DiscordWebhookNotifier(URI.create(base + "/fail"),
                    Duration.ofSeconds(5), "EasyLogin", List.of());
            // A 500 response is reported as not delivered, with the status in the detail.
            assertEquals(new DiscordWebhookNotifier.Delivery(false, "HTTP 500"), failing.send("x"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void sendToAClosedPortIsNotDelivered() throws Exception {
        int port;
        // The socket is closed right after its port is read, so a connection to that port is
        // expected to be refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        DiscordWebhookNotifier.Delivery delivery = new DiscordWebhookNotifier(URI.create("http://127.0.0.1:" + port + "/x"),
                Duration.ofSeconds(2), "EasyLogin", List.of()).send("x");
        assertFalse(delivery.delivered());
        // The detail must carry the exception class name, which send takes from toString.
        assertTrue(delivery.detail().contains("ConnectException"), delivery.detail());
    }

    @Test
    void renderKeepsValuesLiteralAndFillReplacesEachPlaceholderOnce() {
        // <green> is read as a tag and removed, but the value <red>Bob is inserted as plain text.
        assertEquals("Hi <red>Bob", PlainTextComponentSerializer.plainText().serialize(
                Text.render("<green>Hi <player></green>", "player", "<red>Bob")));
        // <player> is replaced by "<code>", which is not filled again, while the original <code>
        // becomes AB. The unknown <other> stays as written.
        assertEquals("Player: <code> code AB <other>",
                Text.fill("Player: <player> code <code> <other>", "player", "<code>", "code", "AB"));
    }

    @Test
    void codesHaveTheLengthAskedOfUpperCaseLettersAndDigits() {
        CodeGenerator generator = new CodeGenerator();
        // 6 and 32 are the shortest and longest code lengths the config accepts.
        for (int length : new int[] {6, 32}) {
            assertTrue(generator.generate(length).matches("[A-Z0-9]{" + length + "}"));
        }
    }
}
