// Example server: a stand-in for the Paper host that loads the plugin from its plugin.yml and takes typed lines.

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Runs the stand-in server in a folder (run/ by default), ticking 20 times a second, and reads one
 * action a line from standard input; "help" lists them. The end of the input stops the server.
 */
public final class ExampleServer {

    private static final String HELP = """
            join <name> [permission ...]   chat <name> <text>   console <command line>
            tab <name|console> <line>      move <name> <x> <y> <z>   interact <name>   drop <name>
            quit <name>   players   wait <seconds>   stop""";

    public static void main(String[] args) throws Exception {
        // Server is a class here, built and started directly from a folder and a class loader; in
        // Paper, org.bukkit.Server is an interface that the host implements, so plugin code never
        // constructs one.
        Server server = new Server(Path.of(args.length > 0 ? args[0] : "run"), ExampleServer.class.getClassLoader());
        server.start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> read(lines), "input");
        reader.setDaemon(true);
        reader.start();
        // One input line a tick at most, so what a line schedules runs before the next line.
        for (long nextTick = System.nanoTime() + 50_000_000L; ; nextTick += 50_000_000L) {
            String line = lines.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line != null && line.trim().equals("stop")) {
                break;
            } else if (line != null) {
                try {
                    run(server, line.trim().split("\\s+", 2));
                } catch (RuntimeException e) {
                    server.print("[error] " + e);
                }
                LockSupport.parkNanos(nextTick - System.nanoTime());
            }
            // Ticks are driven by hand through the stub scheduler's tick method; Paper's
            // BukkitScheduler is an interface with no such method, because the host runs its own
            // tick loop.
            server.getScheduler().tick(1);
        }
        server.stop();
    }

    /** "wait" pauses the input here, so piped lines keep their pace; the end of input stops. */
    private static void read(BlockingQueue<String> lines) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String[] words = line.trim().split("\\s+");
                if (words[0].equals("wait") && words.length == 2) {
                    Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
                } else if (!line.isBlank()) {
                    lines.add(line);
                }
            }
        } catch (Exception e) {
            System.out.println("[error] input: " + e);
        }
        lines.add("stop");
    }

    private static void run(Server server, String[] action) {
        String rest = action.length > 1 ? action[1] : "";
        String[] words = rest.split("\\s+");
        switch (action[0]) {
            case "join" -> server.join(words[0], Arrays.copyOfRange(words, 1, words.length));
            case "console" -> server.command(server.getConsoleSender(), rest);
            case "players" -> server.getOnlinePlayers().forEach(player -> server.print(describe(server, player)));
            case "tab" -> {
                String[] parts = rest.split(" ", 2);
                CommandSender sender = parts[0].equals("console") ? server.getConsoleSender() : player(server, parts[0]);
                server.print("[tab] " + server.tabComplete(sender, parts.length > 1 ? parts[1] : ""));
            }
            case "chat" -> server.chat(player(server, words[0]), rest.substring(words[0].length()).trim());
            case "move" -> server.move(player(server, words[0]), new Location(
                    Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3])));
            case "interact" -> server.print("[interact " + words[0] + "] "
                    + (server.interact(player(server, words[0])) ? "done" : "refused"));
            case "drop" -> server.print("[drop " + words[0] + "] "
                    + (server.drop(player(server, words[0])) ? "done" : "refused"));
            case "quit" -> server.quit(player(server, words[0]));
            default -> server.print(HELP);
        }
    }

    private static Player player(Server server, String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private static String describe(Server server, Player player) {
        Location at = player.getLocation();
        String effects = player.getActivePotionEffects().stream()
                .map(effect -> effect.type().name()).collect(Collectors.joining(", "));
        String unseen = server.getOnlinePlayers().stream().filter(other -> !player.canSee(other))
                .map(Player::getName).collect(Collectors.joining(", "));
        return "[players] " + player.getName() + " at " + at.x() + " " + at.y() + " " + at.z()
                + ", effects [" + effects + "], cannot see [" + unseen + "]";
    }
}
