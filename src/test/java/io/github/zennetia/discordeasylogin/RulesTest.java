/*
 * Tests VerificationManager, TrustedSessionStore and DiscordEasyLoginConfig directly, without a
 * server. Both stores get a clock that returns the field now, so a test moves time forward by
 * adding to now instead of sleeping.
 */
package io.github.zennetia.discordeasylogin;

import static io.github.zennetia.discordeasylogin.VerificationManager.Outcome.EXPIRED;
import static io.github.zennetia.discordeasylogin.VerificationManager.Outcome.NO_PENDING;
import static io.github.zennetia.discordeasylogin.VerificationManager.Outcome.OUT_OF_ATTEMPTS;
import static io.github.zennetia.discordeasylogin.VerificationManager.Outcome.SUCCESS;
import static io.github.zennetia.discordeasylogin.VerificationManager.Outcome.WRONG_CODE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/** The rules the gate rests on, with a clock the test controls. */
class RulesTest {

    long now = 1_000_000L;
    final UUID alice = UUID.randomUUID();
    final UUID bob = UUID.randomUUID();

    /**
     * The code lifetime is fixed at 60,000 ms. The other limits come from each test.
     */
    private VerificationManager manager(int maxAttempts, long cooldownMillis, int perMinute) {
        return new VerificationManager(new VerificationManager.Limits(60_000, maxAttempts, cooldownMillis, perMinute),
                () -> now);
    }

    @Test
    void codeIsGoodUntilItExpiresAndANewOneReplacesTheOld() {
        VerificationManager codes = manager(3, 0, 100);
        codes.issue(alice, "OLD");
        // Issuing again replaces the old code, so OLD is now wrong.
        codes.issue(alice, "CODE");
        assertEquals(WRONG_CODE, codes.verify(alice, "OLD"));
        // At exactly 60,000 ms the code still works, and it is accepted trimmed and in any case. A
        // success removes it.
        now += 60_000;
        assertEquals(SUCCESS, codes.verify(alice, " code "));
        assertEquals(NO_PENDING, codes.verify(alice, "CODE"));
        codes.issue(alice, "CODE");
        // At 60,001 ms it has expired. The expired code is then removed, so the next try finds
        // nothing pending.
        now += 60_001;
        assertEquals(EXPIRED, codes.verify(alice, "CODE"));
        assertEquals(NO_PENDING, codes.verify(alice, "CODE"));
    }

    @Test
    void lastWrongAttemptRevokesTheCode() {
        VerificationManager codes = manager(2, 0, 100);
        codes.issue(alice, "CODE");
        // With two attempts, the first wrong guess leaves one. The second ends the code, and even
        // the right code then finds nothing pending.
        assertEquals(WRONG_CODE, codes.verify(alice, "NOPE"));
        assertEquals(1, codes.attemptsLeft(alice));
        assertEquals(OUT_OF_ATTEMPTS, codes.verify(alice, "NOPE"));
        assertEquals(NO_PENDING, codes.verify(alice, "CODE"));
    }

    @Test
    void cooldownPerPlayerAndSixtySecondWindow() {
        // 10-second cooldown per player, and at most two codes per 60 seconds overall.
        VerificationManager codes = manager(3, 10_000, 2);
        codes.issue(alice, "A");
        assertFalse(codes.canIssue(alice));
        // At 10,000 ms Alice's cooldown is over. Bob's code then makes two in the window, so a
        // third player is refused.
        now += 10_000;
        assertTrue(codes.canIssue(alice));
        codes.issue(bob, "B");
        assertFalse(codes.canIssue(UUID.randomUUID()));
        // At 60,000 ms after Alice's code it no longer counts, so a new player is allowed again.
        now += 50_000;
        assertTrue(codes.canIssue(UUID.randomUUID()));
    }

    @Test
    void sessionsLoadSaveAndPrune(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("sessions.properties");
        // Alice expires 1,000 ms after now and Bob exactly at now. The last two lines have a bad
        // key and a bad time.
        Files.writeString(file, alice + "=" + (now + 1_000) + "\n" + bob + "=" + now + "\nnot-a-uuid=5\n"
                + UUID.randomUUID() + "=soon\n");
        TrustedSessionStore store = new TrustedSessionStore(file, () -> now);
        store.load();
        // Only Alice loads: Bob's expiry is not after now, and both bad lines are skipped.
        assertEquals(1, store.size());
        store.trust(bob, 500);
        // Bob's 500 ms trust has run out at +600, so prune removes exactly one entry.
        now += 600;
        assertEquals(1, store.prune());
        store.trust(bob, 5_000);
        store.save();
        TrustedSessionStore reloaded = new TrustedSessionStore(file, () -> now);
        reloaded.load();
        // Both are trusted after the reload. At +1,600 ms Alice's expiry at +1,000 has passed.
        assertTrue(reloaded.isTrusted(alice) && reloaded.isTrusted(bob));
        now += 1_000;
        assertFalse(reloaded.isTrusted(alice));
    }

    private static DiscordEasyLoginConfig load(String yaml) {
        // The discord section is written first, so yaml starting with two spaces continues that
        // section.
        Map<?, ?> root = new Yaml().load("discord:\n  webhook_url: https://discord.com/api/webhooks/1/x\n" + yaml);
        return DiscordEasyLoginConfig.load(new FileConfiguration(root));
    }

    @Test
    void configRefusesBadValuesByName() {
        // 29 is one below the minimum of 30, and the message names the key, the range and the
        // value.
        assertEquals("code.ttl_seconds must be between 30 and 3600, got 29",
                assertThrows(IllegalArgumentException.class, () -> load("code:\n  ttl_seconds: 29\n")).getMessage());
        assertTrue(assertThrows(IllegalArgumentException.class,
                () -> load("  username: My Discord Bot\n")).getMessage().startsWith("discord.username"));
        assertTrue(assertThrows(IllegalArgumentException.class,
                () -> load("  ping_user_ids: [12345]\n")).getMessage().startsWith("discord.ping_user_ids"));
        // The same id given as a number and as a quoted string appears only once.
        assertEquals(List.of("123456789012345678"),
                load("  ping_user_ids: [123456789012345678, '123456789012345678']\n").pingUserIds());
        assertEquals("EasyLogin", load("  username: ' EasyLogin '\n").webhookUsername());
    }
}
