package io.github.zennetia.discordeasylogin;

import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/**
 * Per-player trusted sessions: maps player UUID to an absolute expiry timestamp (epoch
 * millis). A player whose trusted-session window has not yet elapsed counts as trusted.
 *
 * <p>The store is persisted to its own properties file using safe atomic writes (write to a
 * temp file, force to disk, rename over the original) and {@code prune}s expired entries
 * before every save so the file stays small.
 */
public final class TrustedSessionStore {

    /** Serializes saves across all instances. */
    private static final Object SAVE_LOCK = new Object();

    /**
     * The save lock is static, so instances pointing at the same file cannot interleave writes to
     * the shared temp file.
     */
    private final Path file;
    private final LongSupplier clock;
    /**
     * Values are absolute expiry instants in epoch millis, not durations.
     */
    private final Map<UUID, Long> expiries = new ConcurrentHashMap<>();

    /**
     * @param file  where the store persists itself
     * @param clock epoch-millis time source
     */
    public TrustedSessionStore(Path file, LongSupplier clock) {
        this.file = file;
        this.clock = clock;
    }

    /**
     * Loads the store from disk, discarding any entry that has already expired. A missing file
     * is valid (empty store). Replaces whatever was previously loaded.
     *
     * @throws IOException if the file exists but cannot be read
     */
    public void load() throws IOException {
        // Cleared first, so a missing file or all-expired entries leave the store empty rather
        // than keeping stale state.
        expiries.clear();
        if (!Files.exists(file)) {
            return;
        }
        Properties props = new Properties();
        try (var in = Files.newInputStream(file)) {
            props.load(in);
        }
        long now = clock.getAsLong();
        for (String key : props.stringPropertyNames()) {
            // Long.parseLong throws NumberFormatException, which extends IllegalArgumentException,
            // so one catch covers a bad number and a bad UUID key.
            try {
                long expiry = Long.parseLong(props.getProperty(key).trim());
                // An entry expiring exactly now is dropped, matching the <= test in isTrusted and
                // prune.
                if (expiry > now) {
                    expiries.put(UUID.fromString(key), expiry);
                }
            } catch (IllegalArgumentException ignored) {
                // Skip a malformed entry rather than failing the whole load.
            }
        }
    }

    /**
     * Whether the player holds an unexpired trusted session right now. A stale entry is removed
     * here (read-through cleanup) so the map does not grow one entry per verified player forever.
     *
     * @param player player to check
     * @return {@code true} if the player's trusted session has not yet expired
     */
    public boolean isTrusted(UUID player) {
        Long expiry = expiries.get(player);
        if (expiry == null) {
            return false;
        }
        // Expiry equal to now already counts as expired.
        if (expiry <= clock.getAsLong()) {
            expiries.remove(player);
            return false;
        }
        return true;
    }

    /**
     * Marks {@code player} as trusted for {@code durationMillis} from now.
     * @param player         player UUID
     * @param durationMillis session TTL relative to now; non-positive disables trust entirely
     */
    public void trust(UUID player, long durationMillis) {
        // A zero or negative duration leaves any existing entry untouched rather than revoking it.
        if (durationMillis <= 0) {
            return;
        }
        expiries.put(player, clock.getAsLong() + durationMillis);
    }

    /** @param player player UUID */
    public void revoke(UUID player) {
        expiries.remove(player);
    }

    /** Clears every entry, expired or not. Does not persist - call {@link #save()} to flush. */
    public void revokeAll() {
        expiries.clear();
    }

    /**
     * Removes every expired entry, returning how many were dropped. {@link #save()} already
     * prunes before writing; this lets a caller trigger cleanup without a write.
     *
     * @return the number of expired entries removed
     */
    public int prune() {
        long now = clock.getAsLong();
        int before = expiries.size();
        // Removing through the values view deletes the whole map entry.
        expiries.values().removeIf(expiry -> expiry <= now);
        return before - expiries.size();
    }

    /** @return the number of currently tracked (possibly including not-yet-pruned expired) entries */
    public int size() {
        return expiries.size();
    }

    /**
     * Prunes expired entries, then writes the store to disk using an atomic temp-file-then-rename.
     *
     * @throws IOException on write failure
     */
    public void save() throws IOException {
        synchronized (SAVE_LOCK) {
            prune();
            Properties props = new Properties();
            expiries.forEach((uuid, expiry) -> props.setProperty(uuid.toString(), Long.toString(expiry)));

            Path parent = file.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // The temp file sits beside the target so the rename stays on one filesystem, which an
            // atomic move needs.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            // try-with-resources so a write failure still closes the channel.
            try (var channel = FileChannel.open(tmp,
                            StandardOpenOption.CREATE,
                            StandardOpenOption.TRUNCATE_EXISTING,
                            StandardOpenOption.WRITE);
                    var out = Channels.newOutputStream(channel)) {
                props.store(out, "DiscordEasyLogin trusted sessions - uuid=expiryEpochMillis");
                // Flush before force so bytes still held by the stream reach the channel before it
                // is synced.
                out.flush();
                // Syncing content and metadata before the rename means a crash cannot leave the
                // renamed file empty or partial.
                channel.force(true);
            }
            try {
                // With ATOMIC_MOVE a reader sees either the whole old file or the whole new one.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                // Fallback for filesystems without atomic rename; the replace still happens, but
                // not atomically.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
