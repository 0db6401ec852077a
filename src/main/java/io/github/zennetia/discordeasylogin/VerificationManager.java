package io.github.zennetia.discordeasylogin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/**
 * Core of DiscordEasyLogin's verification: tracks issued codes and checks submitted ones.
 *
 * <p>Design contract:
 * <ul>
 *   <li>There is exactly one code per player at a time. Issuing a new code replaces any older code,
 *       so a stale code can never be used.</li>
 *   <li>Codes expire. An expired code is rejected.</li>
 *   <li>After a limited number of wrong attempts, the code is revoked; the player must request a new one.</li>
 *   <li>Comparison is constant-time so the server does not leak how close a guess was.</li>
 *   <li>Issuance is rate-limited per player and globally.</li>
 *   <li>There is no master/bypass code anywhere in this class.</li>
 * </ul>
 *
 * <p>This class has no Bukkit dependency.
 */
public final class VerificationManager {

    /** Result of a verification attempt. */
    public enum Outcome {
        /** Code matched and is still valid. */
        SUCCESS,
        /** Code is wrong. Attempts may remain. */
        WRONG_CODE,
        /** Player has no active code (never requested one, or it was consumed/revoked). */
        NO_PENDING,
        /** Code existed but has expired. */
        EXPIRED,
        /** Too many wrong attempts; the code is now revoked. */
        OUT_OF_ATTEMPTS
    }

    /** An issued code bound to the moment it was issued. */
    public record Pending(String code, long issuedAt, long expiresAt, int attemptsLeft) {
        /**
         * Pending is immutable, so a spent attempt only takes effect once the new record is put
         * back into the map.
         */
        public Pending withAttemptSpent() {
            return new Pending(code, issuedAt, expiresAt, attemptsLeft - 1);
        }
    }

    /** Limits the manager enforces. */
    public record Limits(long codeTtlMillis, int maxAttempts, long perPlayerCooldownMillis, int maxCodesPerMinute) {
    }

    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastIssued = new ConcurrentHashMap<>();
    /**
     * ArrayDeque is not thread-safe; every access is synchronized on this deque.
     */
    private final Deque<Long> recentIssues = new ArrayDeque<>();
    private final LongSupplier clock;
    private volatile Limits limits;

    /**
     * Creates a manager.
     * @param limits active limits snapshot
     * @param clock  epoch-millis source
     */
    public VerificationManager(Limits limits, LongSupplier clock) {
        this.limits = limits;
        this.clock = clock;
    }

    /** Replaces limits (config reload). */
    public void configure(Limits limits) {
        this.limits = limits;
    }

    /**
     * Whether {@code player} may be issued a new code now.
     * Only prunes the global issuance window; records nothing.
     * @param player player UUID
     * @return {@code true} if issuance is allowed
     */
    public boolean canIssue(UUID player) {
        // Limits are read once, so a concurrent configure cannot mix old and new values within one
        // call.
        Limits current = limits;
        long now = clock.getAsLong();
        Long last = lastIssued.get(player);
        // Example: cooldown 30000, last issue at 1000, now 20000; 19000 < 30000, so issuance is
        // refused.
        if (last != null && now - last < current.perPlayerCooldownMillis()) {
            return false;
        }
        synchronized (recentIssues) {
            pruneRecentIssues(now);
            // Example: maxCodesPerMinute 5 and five issues within the last 60 s, so a sixth is
            // refused until the oldest ages out.
            return recentIssues.size() < current.maxCodesPerMinute();
        }
    }

    /**
     * Binds {@code code} to {@code player}, replacing any earlier code.
     * The caller is responsible for generating the code; this method only stores it.
     * @param player player UUID
     * @param code   plaintext code to bind
     * @return the bound pending entry
     */
    public synchronized Pending issue(UUID player, String code) {
        // This method checks no limits; callers gate it with canIssue.
        Limits current = limits;
        long now = clock.getAsLong();
        Pending entry = new Pending(code, now, now + current.codeTtlMillis(), current.maxAttempts());
        pending.put(player, entry);
        // Entries past the cooldown no longer affect canIssue, so they are dropped to keep the map
        // from growing.
        lastIssued.values().removeIf(issuedAt -> now - issuedAt >= current.perPlayerCooldownMillis());
        lastIssued.put(player, now);
        synchronized (recentIssues) {
            pruneRecentIssues(now);
            recentIssues.addLast(now);
        }
        return entry;
    }

    /**
     * Verifies {@code input} against the player's pending code.
     *
     * <p>On {@link Outcome#SUCCESS} the code is consumed (one-time use). On
     * {@link Outcome#OUT_OF_ATTEMPTS} the code is revoked. On {@link Outcome#WRONG_CODE} an
     * attempt is spent but the code stays active until attempts run out.
     *
     * @param player player UUID
     * @param input  code entered by the player (surrounding whitespace trimmed, upper-cased)
     * @return verification outcome
     */
    public synchronized Outcome verify(UUID player, String input) {
        Pending entry = pending.get(player);
        if (entry == null) {
            return Outcome.NO_PENDING;
        }
        // Strict comparison, so a code is still accepted at exactly expiresAt.
        if (clock.getAsLong() > entry.expiresAt()) {
            pending.remove(player);
            return Outcome.EXPIRED;
        }
        // Null compares as an empty string. Input is upper-cased, so only codes stored in upper
        // case can match.
        String candidate = input == null ? "" : input.trim().toUpperCase(Locale.ROOT);
        // MessageDigest.isEqual does not stop at the first differing byte.
        if (MessageDigest.isEqual(candidate.getBytes(StandardCharsets.UTF_8),
                entry.code().getBytes(StandardCharsets.UTF_8))) {
            pending.remove(player);
            // Clearing the cooldown lets a verified player request a new code straight away.
            lastIssued.remove(player);
            return Outcome.SUCCESS;
        }
        Pending spent = entry.withAttemptSpent();
        // Example: maxAttempts 3 means two wrong guesses return WRONG_CODE and the third returns
        // OUT_OF_ATTEMPTS. With maxAttempts 1 or less, the first wrong guess revokes the code.
        if (spent.attemptsLeft() <= 0) {
            pending.remove(player);
            return Outcome.OUT_OF_ATTEMPTS;
        }
        pending.put(player, spent);
        return Outcome.WRONG_CODE;
    }

    /**
     * Returns the player's pending entry if any.
     * @param player player UUID
     * @return pending entry, or {@code null}
     */
    public Pending peek(UUID player) {
        return pending.get(player);
    }

    /**
     * Attempts remaining for the player (0 if no pending code).
     * @param player player UUID
     * @return remaining attempts
     */
    public int attemptsLeft(UUID player) {
        Pending entry = pending.get(player);
        return entry == null ? 0 : entry.attemptsLeft();
    }

    /**
     * Revokes the player's pending code.
     * @param player player UUID
     */
    public synchronized void cancel(UUID player) {
        pending.remove(player);
    }

    /**
     * Also resets every per-player cooldown and the global issuance window.
     */
    public void clearAll() {
        pending.clear();
        lastIssued.clear();
        synchronized (recentIssues) {
            recentIssues.clear();
        }
    }

    public int pendingCount() {
        return pending.size();
    }

    private void pruneRecentIssues(long now) {
        // Sliding 60-second window; an issue exactly 60000 ms old no longer counts.
        while (!recentIssues.isEmpty() && now - recentIssues.peekFirst() >= 60_000L) {
            recentIssues.removeFirst();
        }
    }
}
