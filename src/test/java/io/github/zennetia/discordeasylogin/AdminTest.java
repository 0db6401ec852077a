/*
 * Tests startup, lockdown and the admin and /verify commands by loading the plugin into a test
 * server and checking the text it prints. Each test writes config.yml through config(...) or
 * leaves it absent, starts the server, then drives joins, chat and console commands. Outcomes are
 * read back from the printed output, the plugin's stores and the data folder.
 */
package io.github.zennetia.discordeasylogin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Start, lockdown and /discordeasylogin, through the plugin as the stand-in server loads it. */
class AdminTest extends PluginTestBase {

    /**
     * No config.yml is written, so the plugin writes its default file with an empty webhook_url
     * and cannot start.
     */
    @Test
    void freshInstallIsLockedDown() throws Exception {
        start();
        assertTrue(Files.readString(dataFolder.resolve("config.yml")).contains("webhook_url: \"\""));
        assertTrue(printed("[SEVERE] [DiscordEasyLogin] DiscordEasyLogin could not start: no Discord webhook URL"));
        // Even a player with the bypass permission is refused while the plugin is locked down.
        assertNull(server.join("Alice", "discordeasylogin.bypass"));
        assertTrue(printed("[login refused Alice] This server is locked down: DiscordEasyLogin could not start."));
    }

    @Test
    void validStartLetsPlayersInAndDisabledGateWarns() throws Exception {
        config("").start();
        // Only the host of the webhook is printed, never the full URL.
        assertTrue(printed("[INFO] [DiscordEasyLogin] DiscordEasyLogin active: codes go to 127.0.0.1, trust window 24h."));
        assertNotNull(server.join("Bypass", "discordeasylogin.bypass"));
        assertTrue(printed("[broadcast] Bypass joined the game"));
        // enabled: false is appended to the working config, and the reload turns the gate off with
        // a warning.
        Files.writeString(dataFolder.resolve("config.yml"), "enabled: false\n", StandardOpenOption.APPEND);
        server.command(console, "dlogin reload");
        assertTrue(printed("players can join WITHOUT a Discord code"));
        server.join("Alice");
        assertTrue(printed("[broadcast] Alice joined the game"));
        // With the gate off, Alice joins normally and nobody is held.
        assertEquals(0, plugin().limbo().heldCount());
    }

    /**
     * A plugins/EasyGuard folder and a jar whose plugin.yml names EasyGuard are set up before the
     * first start. Both the copy and the warning are expected.
     */
    @Test
    void firstStartCopiesTheFormerFolderAndWarnsOfTheFormerJar() throws Exception {
        Path former = Files.createDirectories(folder.resolve("plugins/EasyGuard"));
        Files.writeString(former.resolve("config.yml"), "discord:\n  webhook_url: https://discord.com/api/webhooks/1/x\n");
        Files.writeString(former.resolve("sessions.properties"), "k=v\n");
        Path jar = Files.createDirectories(folder.resolve("former-jar"));
        Files.writeString(jar.resolve("plugin.yml"), "name: EasyGuard\nmain: io.github.zennetia.easyguard.EasyGuardPlugin\n");
        // The extra class loader puts the EasyGuard plugin.yml on the class path, which is what
        // makes the plugin report that jar as still installed.
        start(new URLClassLoader(new URL[] {jar.toUri().toURL()}, getClass().getClassLoader()));
        assertTrue(printed("Copied your settings and trusted sessions from plugins/EasyGuard/"));
        // The config copied from the EasyGuard folder points at discord.com, so this host proves
        // the copied config was used.
        assertTrue(printed("DiscordEasyLogin active: codes go to discord.com"));
        assertEquals("k=v\n", Files.readString(dataFolder.resolve("sessions.properties")));
        assertTrue(printed("[WARNING] [DiscordEasyLogin] The old EasyGuard jar is still installed."));
    }

    @Test
    void statusAndTabCompletion() throws Exception {
        config("").start();
        server.join("Alice");
        server.command(console, "discordeasylogin status");
        // Alice is held, so there is one player awaiting verification and one pending code.
        for (String line : List.of("locked down: no", "gate enabled: true", "webhook host: 127.0.0.1",
                "awaiting verification: 1", "pending codes: 1", "trusted sessions: 0", "trust window: 24h")) {
            assertTrue(printed("[to console]   " + line), line);
        }
        // The order of the subcommands in tab completion is checked exactly. /verify offers no
        // completions.
        assertEquals(List.of("status", "reload", "code", "trust", "lockdown"), List.copyOf(server.tabComplete(console, "dlogin ")));
        assertEquals(List.of("clear"), List.copyOf(server.tabComplete(console, "dlogin trust ")));
        assertEquals(List.of("on", "off"), List.copyOf(server.tabComplete(console, "dlogin lockdown o")));
        assertEquals(List.of(), List.copyOf(server.tabComplete(console, "verify ")));
    }

    @Test
    void badReloadLocksDownAndManualLockdownSurvivesAGoodOne() throws Exception {
        config("").start();
        String good = Files.readString(dataFolder.resolve("config.yml"));
        // A code length of 5 is below the allowed 6 to 32, so the reload fails and the server
        // locks down.
        Files.writeString(dataFolder.resolve("config.yml"), good + "code:\n  length: 5\n");
        server.command(console, "dlogin reload");
        assertTrue(printed("Reload failed, server is now locked down: code.length must be between 6 and 32, got 5"));
        assertNull(server.join("Alice"));
        assertTrue(printed("[login refused Alice] This server is locked down.\nDiscordEasyLogin could not start"));

        // A good config is written back, but lockdown is switched on by hand first. The later
        // reload must not lift it.
        Files.writeString(dataFolder.resolve("config.yml"), good);
        server.command(console, "dlogin lockdown on");
        server.command(console, "dlogin reload");
        assertNull(server.join("Bob"));
        assertTrue(printed("[login refused Bob] This server is locked down.\nAn administrator has paused all logins."));
        // Only lockdown off lets Bob in again.
        server.command(console, "dlogin lockdown off");
        assertNotNull(server.join("Bob"));
    }

    @Test
    void codeIsShownToTheConsoleOnly() throws Exception {
        config("").start();
        server.join("Alice");
        // code(0) reads the code Alice was sent from the first webhook post.
        String code = code(0);
        Player admin = server.join("Admin", "discordeasylogin.admin", "discordeasylogin.bypass");
        // Even an admin player is refused. Only the console sees the code.
        server.command(admin, "dlogin code Alice");
        assertTrue(printed("[to Admin] This command can only be run from the server console."));
        server.command(console, "dlogin code Alice");
        assertTrue(printed("[to console] Code for Alice: " + code));
    }

    @Test
    void trustClearRevokesAndSaves() throws Exception {
        config("").start();
        Player alice = server.join("Alice", "discordeasylogin.bypass");
        // Trusts Alice for 60 seconds, so clearing her has something to remove.
        plugin().trustedSessions().trust(alice.getUniqueId(), 60_000);
        server.command(console, "dlogin trust clear Alice");
        assertFalse(plugin().trustedSessions().isTrusted(alice.getUniqueId()));
        // Clearing a player also writes sessions.properties.
        assertTrue(Files.exists(dataFolder.resolve("sessions.properties")));
        server.command(console, "dlogin trust clear Nobody");
        assertTrue(printed("[to console] Unknown player: Nobody"));
    }

    @Test
    void shutdownKicksHeldPlayersAndSavesSessions() throws Exception {
        config("").start();
        Player alice = server.join("Alice");
        server.stop();
        assertTrue(printed("[kick Alice] DiscordEasyLogin is shutting down; verification cancelled."));
        assertFalse(alice.isConnected());
        assertEquals(0, plugin().verification().pendingCount());
        assertTrue(Files.exists(dataFolder.resolve("sessions.properties")));
    }

    @Test
    void verifyAnswersUsageNothingPendingAndTheConsole() throws Exception {
        config("").start();
        Player alice = server.join("Alice", "discordeasylogin.bypass");
        // In these tests a chat line starting with a slash runs as a command. Bypass means Alice
        // has no pending code, hence the second reply.
        server.chat(alice, "/verify");
        assertTrue(printed("[to Alice] Usage: /verify <code>"));
        server.chat(alice, "/verify ABC");
        assertTrue(printed("[to Alice] You have nothing to verify."));
        server.command(console, "verify ABC");
        assertTrue(printed("[to console] Only players can verify."));
    }
}
