/*
 * Tests the gate end to end with the plugin loaded into a test server: holding players on join,
 * verifying by chat or /verify, timeouts, attempt limits, unreachable webhooks and the rejoin
 * limit. Posts to the loopback webhook give each test its code. Chat is answered one tick later
 * and delivery runs off the main thread, so tests tick or poll before checking output.
 */
package io.github.zennetia.discordeasylogin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** The gate, through the plugin as the stand-in server loads it (jobs 5 to 12). */
class GateTest extends PluginTestBase {

    @Test
    void heldPlayerVerifiesInChatAndIsTrustedAfterARestart() throws Exception {
        config("").start();
        // Bob joins before Alice and Carol joins after her, so hiding is checked both for players
        // already online and for newcomers.
        Player bob = server.join("Bob", "discordeasylogin.bypass");
        Player alice = server.join("Alice");
        Player carol = server.join("Carol", "discordeasylogin.bypass");
        assertTrue(alice.getActivePotionEffects().stream().anyMatch(e -> e.type() == PotionEffectType.BLINDNESS));
        assertFalse(bob.canSee(alice));
        assertFalse(carol.canSee(alice));
        assertFalse(printed("Alice joined the game"));
        assertTrue(printed("[to Alice] DiscordEasyLogin | A single-use code was sent to Discord."));
        String code = code(0);
        // The code is not printed in chat. It only reaches Discord, so code(0) reads it from the
        // first post.
        assertTrue(posts.get(0).startsWith("{\"username\":\"EasyLogin\",\"content\":\"**Join request**\\nPlayer: `Alice`"));

        server.chat(alice, "WRONG");
        // One tick lets the submit scheduled from chat run on the main thread.
        tick(1);
        // After one wrong guess, two attempts are left.
        assertTrue(printed("[to Alice] Wrong code. 2 attempt(s) left."));
        // Whatever a held player types is hidden from everyone.
        assertFalse(printed("<Alice> WRONG"));

        // The code is accepted lower-cased and padded with spaces.
        server.chat(alice, " " + code.toLowerCase() + " ");
        tick(1);
        assertTrue(printed("[to Alice] Verified. Welcome, Alice!"));
        assertTrue(printed("[broadcast] Alice joined the game"));
        assertTrue(bob.canSee(alice) && carol.canSee(alice));
        assertTrue(alice.getActivePotionEffects().isEmpty());
        Path sessions = dataFolder.resolve("sessions.properties");
        // The sessions file may be written after the reply, so the test polls for it.
        until(() -> Files.exists(sessions));
        assertTrue(Files.readString(sessions).contains(alice.getUniqueId().toString()));
        // After verifying, the same code sent as chat is still hidden.
        server.chat(alice, code);
        assertFalse(printed("<Alice> " + code));

        // A restart reloads the sessions file. Alice is trusted and joins with no hold, and no
        // second post is made.
        server.stop();
        start();
        Player again = server.join("Alice");
        assertTrue(printed("[broadcast] Alice joined the game"));
        assertFalse(plugin().limbo().isHeld(again.getUniqueId()));
        assertEquals(1, posts.size());
    }

    @Test
    void heldPlayerStaysAtTheAnchorAndMayOnlyVerify() throws Exception {
        config("").start();
        Player alice = server.join("Alice", "discordeasylogin.admin");
        server.move(alice, new Location(5, 64, 5));
        // The move to (5, 64, 5) is undone, and Alice stays at the anchor (0, 64, 0).
        assertEquals(new Location(0, 64, 0), alice.getLocation());
        server.chat(alice, "/dlogin status");
        assertFalse(printed("[to Alice] DiscordEasyLogin status"));
        // interact and drop return false because the events were cancelled.
        assertFalse(server.interact(alice));
        assertFalse(server.drop(alice));
        // The command, the interaction and the drop each send the refusal once, three times in
        // total.
        assertEquals(3, server.output().stream().filter(l -> l.equals("[to Alice] Verify first: "
                + "paste the code from Discord in chat.")).count());
        // /verify is the one command a held player may run. Once it succeeds, movement is no
        // longer undone.
        server.chat(alice, "/verify " + code(0));
        server.move(alice, new Location(5, 64, 5));
        assertEquals(new Location(5, 64, 5), alice.getLocation());
    }

    @Test
    void timeoutKicksAndQuittingDropsTheHold() throws Exception {
        // 15 seconds at 20 ticks a second is 300 ticks, split below into 299 and 1.
        config("verification:\n  timeout_seconds: 15\n").start();
        Player alice = server.join("Alice");
        // Bob quits while held, so his hold and his pending code go away, leaving only Alice's.
        server.quit(server.join("Bob"));
        assertEquals(1, plugin().limbo().heldCount());
        assertEquals(1, plugin().verification().pendingCount());
        // One tick short of the timeout, Alice is still connected. The next tick kicks her.
        tick(299);
        assertTrue(alice.isConnected());
        tick(1);
        assertTrue(printed("[kick Alice] Verification timed out."));
        assertEquals(0, plugin().limbo().heldCount());
        assertEquals(0, plugin().verification().pendingCount());
    }

    @Test
    void lastWrongAttemptKicks() throws Exception {
        // With a single attempt, the first wrong guess kicks.
        config("code:\n  max_attempts: 1\n").start();
        server.chat(server.join("Alice"), "WRONG");
        tick(1);
        assertTrue(printed("[kick Alice] Too many wrong codes."));
    }

    @Test
    void unreachableDiscordLogsTheCodeToTheConsole() throws Exception {
        // The webhook is stopped before startup, but the config still points at its port, so every
        // post fails.
        webhook.stop(0);
        config("").start();
        Player alice = server.join("Alice");
        until(() -> printed("[to Alice] Discord could not be reached."));
        // The code is read from the plugin, since no post carries it.
        String code = plugin().verification().peek(alice.getUniqueId()).code();
        assertTrue(printed("[WARNING] [DiscordEasyLogin] Verification code for Alice is: " + code));
    }

    @Test
    void unreachableDiscordWithoutFallbackKicks() throws Exception {
        webhook.stop(0);
        // With the console fallback off, a failed post kicks the player and leaves no pending
        // code.
        config("fallback:\n  log_code_to_console_on_failure: false\n").start();
        server.join("Alice");
        until(() -> printed("[kick Alice] Verification is unavailable right now."));
        assertFalse(printed("Verification code for Alice"));
        assertEquals(0, plugin().verification().pendingCount());
    }

    @Test
    void rejoiningWithinTheCooldownIsRateLimited() throws Exception {
        config("").start();
        server.quit(server.join("Alice"));
        // Waits for the first post, so the second join happens after a code has been issued.
        code(0);
        server.join("Alice");
        tick(1);
        assertTrue(printed("[kick Alice] Too many verification requests."));
        // Waits briefly so that a second post, if one were sent, would have arrived before the
        // count is checked.
        Thread.sleep(200);
        assertEquals(1, posts.size());
    }
}
