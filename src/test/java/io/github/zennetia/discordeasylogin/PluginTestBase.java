/*
 * Gives each test a temporary server folder, a loopback HTTP server that records every posted body
 * and answers 204, and helpers for the test. The helpers write config.yml, start the server with
 * the plugin, advance the scheduler and wait for work done on other threads. Tests usually call
 * config(...) and then start(), then inspect printed output and posts; code(n) pulls the
 * verification code out of the n-th post. After each test the server is stopped before the
 * webhook.
 */
package io.github.zennetia.discordeasylogin;

import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Runs the stand-in server with the plugin loaded from plugin.yml, and a loopback webhook. */
abstract class PluginTestBase {

    @TempDir
    Path folder;
    Path dataFolder;
    /**
     * The HTTP server's handler threads add to this list while the test thread reads it, hence the
     * copy-on-write list.
     */
    final List<String> posts = new CopyOnWriteArrayList<>();
    HttpServer webhook;
    Server server;
    CommandSender console;

    @BeforeEach
    void startWebhook() throws IOException {
        // The plugin's data folder sits under plugins/ in the temporary folder.
        dataFolder = folder.resolve("plugins/DiscordEasyLogin");
        webhook = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        webhook.createContext("/", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        webhook.start();
    }

    /** Writes config.yml: the loopback webhook, then the given lines (sections other than discord). */
    PluginTestBase config(String yaml) throws IOException {
        Files.createDirectories(dataFolder);
        Files.writeString(dataFolder.resolve("config.yml"), "discord:\n  webhook_url: http://127.0.0.1:"
                + webhook.getAddress().getPort() + "/api/webhooks/1/t\n  allow_non_discord_host: true\n" + yaml);
        return this;
    }

    void start() throws Exception {
        start(getClass().getClassLoader());
    }

    void start(ClassLoader loader) throws Exception {
        // Each start makes a new server over the same folder, so a second start sees the files the
        // first one wrote.
        server = new Server(folder, loader);
        server.start();
        console = server.getConsoleSender();
    }

    DiscordEasyLoginPlugin plugin() {
        return (DiscordEasyLoginPlugin) server.getPluginManager().getPlugin("DiscordEasyLogin");
    }

    void tick(long ticks) {
        server.getScheduler().tick(ticks);
    }

    /** Ticks until the condition holds, for work that runs off the main thread. */
    void until(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of one tick and a 10 ms sleep, so at least about five seconds before
        // the test fails.
        for (int i = 0; i < 500; i++) {
            tick(1);
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out; output: " + server.output());
    }

    boolean printed(String fragment) {
        return server.output().stream().anyMatch(line -> line.contains(fragment));
    }

    /** The code in the n-th post to the webhook. */
    String code(int post) throws InterruptedException {
        until(() -> posts.size() > post);
        // Takes the first run of word characters between ** after "Code: " in the post. Fails the
        // test if there is none.
        Matcher matcher = Pattern.compile("Code: \\*\\*(\\w+)\\*\\*").matcher(posts.get(post));
        return matcher.find() ? matcher.group(1) : fail("no code in " + posts.get(post));
    }

    @AfterEach
    void stop() {
        // server is null when a test never started it.
        if (server != null) {
            server.stop();
        }
        webhook.stop(0);
    }
}
