// Stand-in for Paper's API (the host), which no registry serves here: only what the plugin and the example server use.
package org.bukkit;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.translation.GlobalTranslator;
import net.kyori.adventure.translation.TranslationRegistry;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.PluginMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * The host: loads every plugin.yml its class loader sees, keeps the players and fires the events
 * of their actions as Paper does. Everything sent to a player or the console, every broadcast,
 * kick and log line is printed, saying who got it, and kept in output().
 */
public final class Server {
    static {
        TranslationRegistry lang = TranslationRegistry.create(Key.key("stub", "lang"));
        lang.register("multiplayer.player.joined", Locale.US, new MessageFormat("{0} joined the game"));
        GlobalTranslator.translator().addSource(lang);
    }

    private final Path folder;
    private final ClassLoader loader;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager(plugins, this::print);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<UUID, Player> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Player> seen = new ConcurrentHashMap<>();
    private final Map<String, BasicCommand> commands = new ConcurrentHashMap<>();
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(Component message) {
            print("[to console] " + plain(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    /** Plugins' data folders are plugins/NAME under folder. */
    public Server(Path folder, ClassLoader loader) {
        this.folder = folder;
        this.loader = loader;
        Bukkit.server = this;
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(GlobalTranslator.render(component, Locale.US));
    }

    public void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    public List<String> output() {
        synchronized (output) {
            return List.copyOf(output);
        }
    }

    /** Loads and enables the plugins, then lets them register their commands. */
    public void start() throws IOException, ReflectiveOperationException {
        for (URL url : Collections.list(loader.getResources("plugin.yml"))) {
            Map<?, ?> yml;
            try (InputStream in = url.openStream()) {
                yml = new Yaml().load(in);
            }
            PluginMeta meta = new PluginMeta(String.valueOf(yml.get("name")), String.valueOf(yml.get("main")));
            JavaPlugin plugin = (JavaPlugin) Class.forName(meta.getMainClass(), true, loader)
                    .getDeclaredConstructor().newInstance();
            plugin.init(this, meta, folder.resolve("plugins").resolve(meta.getName()).toFile());
            plugins.put(meta.getName(), plugin);
        }
        Commands registrar = (label, description, aliases, command) -> {
            commands.put(label, command);
            aliases.forEach(alias -> commands.put(alias, command));
        };
        // Paper calls onLoad on every plugin before any onEnable, and it orders plugins by their
        // declared dependencies. Here plugins are enabled in the order the class loader lists
        // their plugin.yml files, and onLoad is never called.
        for (Plugin plugin : plugins.values()) {
            ((JavaPlugin) plugin).onEnable();
            ((JavaPlugin) plugin).getLifecycleManager().fire(LifecycleEvents.COMMANDS, () -> registrar);
        }
    }

    public void stop() {
        // Paper disables plugins in the reverse of their load order, and it kicks online players
        // at shutdown so that their quit events fire. Here plugins are disabled in load order, and
        // players stay online with no quit event.
        for (Plugin plugin : plugins.values()) {
            ((JavaPlugin) plugin).onDisable();
        }
        scheduler.shutdown();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public Collection<Player> getOnlinePlayers() {
        synchronized (online) {
            return List.copyOf(online.values());
        }
    }

    public Player getPlayer(UUID uuid) {
        return online.get(uuid);
    }

    public Player getPlayerExact(String name) {
        return getOnlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** Players who have joined before, online or not. */
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return seen.get(name.toLowerCase(Locale.ROOT));
    }

    public int broadcast(Component message) {
        print("[broadcast] " + plain(message));
        return online.size();
    }

    /** Logs a player in; returns null when the login is refused. */
    public Player join(String name, String... permissions) {
        AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent();
        scheduler.runAsyncAndWait(() -> pluginManager.callEvent(login));
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            print("[login refused " + name + "] " + plain(login.kickMessage()));
            return null;
        }
        Player player = new Player(this, name, Set.of(permissions));
        online.put(player.getUniqueId(), player);
        seen.put(name.toLowerCase(Locale.ROOT), player);
        PlayerJoinEvent join = fire(new PlayerJoinEvent(player,
                Component.translatable("multiplayer.player.joined", player.displayName()).color(NamedTextColor.YELLOW)));
        if (join.joinMessage() != null) {
            broadcast(join.joinMessage());
        }
        return player;
    }

    /** Text that starts with / is the player's command. */
    public void chat(Player player, String text) {
        if (text.startsWith("/")) {
            command(player, text.substring(1));
            return;
        }
        AsyncChatEvent chat = new AsyncChatEvent(player, Component.text(text));
        scheduler.runAsyncAndWait(() -> pluginManager.callEvent(chat));
        if (!chat.isCancelled()) {
            // Paper sends the event's message, as changed by plugins and rendered for each viewer.
            // This stub prints the typed text unchanged.
            print("[chat] <" + player.getName() + "> " + text);
        }
    }

    /** A command line without its slash, from a player or the console. */
    public void command(CommandSender sender, String line) {
        // Paper dispatches the preprocess event's message, so a plugin can rewrite the command,
        // and it fires ServerCommandEvent for the console. Here the original line always runs, and
        // console commands fire no event.
        if (sender instanceof Player player && fire(new PlayerCommandPreprocessEvent(player, "/" + line)).isCancelled()) {
            return;
        }
        String[] words = line.trim().split("\\s+");
        BasicCommand command = permitted(sender, words[0]);
        if (command != null) {
            command.execute(() -> sender, Arrays.copyOfRange(words, 1, words.length));
        }
    }

    public Collection<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        BasicCommand command = permitted(sender, words[0]);
        return command == null ? List.of() : command.suggest(() -> sender, Arrays.copyOfRange(words, 1, words.length));
    }

    private BasicCommand permitted(CommandSender sender, String label) {
        BasicCommand command = commands.get(label.toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command: " + label));
        } else if (command.permission() != null && !sender.hasPermission(command.permission())) {
            sender.sendMessage(Component.text("You do not have permission to use /" + label + "."));
            return null;
        }
        return command;
    }

    /** The player ends where the event's destination says, unless it is cancelled. */
    public void move(Player player, Location to) {
        PlayerMoveEvent move = fire(new PlayerMoveEvent(player, player.getLocation(), to));
        if (!move.isCancelled()) {
            player.setLocation(move.getTo());
        }
    }

    public boolean interact(Player player) {
        return !fire(new PlayerInteractEvent(player)).isCancelled();
    }

    public boolean drop(Player player) {
        return !fire(new PlayerDropItemEvent(player)).isCancelled();
    }

    public void quit(Player player) {
        // Paper fires the quit event while the player is still in the online list, and it
        // broadcasts the event's quit message. Here the player is removed and disconnected before
        // the event, and no quit message is sent.
        if (online.remove(player.getUniqueId(), player)) {
            player.disconnect();
            fire(new PlayerQuitEvent(player));
        }
    }

    private <E extends Event> E fire(E event) {
        pluginManager.callEvent(event);
        return event;
    }
}
