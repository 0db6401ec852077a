/*
 * Routes the admin subcommands of the plugin's root command to private handlers and offers tab
 * completions for them. execute lowercases the first argument and dispatches on it, and each
 * handler checks its own argument count and replies with coloured Adventure text. The handlers
 * read and change state held by the plugin object: its config, limbo, pending verification codes,
 * trusted sessions and the manual-lockdown and config-failed flags. Revoking trust is followed by
 * persist, which writes the sessions file and reports a write failure to the sender instead of
 * throwing.
 */
package io.github.zennetia.discordeasylogin;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/** Admin subcommands of {@code /discordeasylogin}. */
public final class DiscordEasyLoginCommand implements BasicCommand {

    /**
     * Tab completion offers subcommands in this order. A new subcommand needs an entry here, a
     * case in execute and usually one in suggest.
     */
    private static final List<String> SUBCOMMANDS =
            List.of("status", "reload", "code", "trust", "lockdown");

    private final DiscordEasyLoginPlugin plugin;

    public DiscordEasyLoginCommand(DiscordEasyLoginPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Paper lets only senders holding this node run or tab-complete the command.
     */
    @Override
    public String permission() {
        return "discordeasylogin.admin";
    }

    @Override
    public void execute(@NotNull CommandSourceStack source, @NotNull String[] args) {
        CommandSender sender = source.getSender();
        if (args.length == 0) {
            sender.sendMessage(Component.text("/discordeasylogin <status|reload|code|trust|lockdown>",
                    NamedTextColor.GRAY));
            return;
        }
        // Lowercasing with Locale.ROOT makes STATUS and Status match, without locale-specific case
        // rules such as the Turkish dotless i.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "status" -> status(sender);
            case "reload" -> reload(sender);
            case "code" -> showCode(sender, args);
            case "trust" -> trust(sender, args);
            case "lockdown" -> lockdown(sender, args);
            default -> sender.sendMessage(Component.text("Unknown subcommand.", NamedTextColor.RED));
        }
    }

    private void status(CommandSender sender) {
        DiscordEasyLoginConfig cfg = plugin.configOrNull();
        sender.sendMessage(Component.text("DiscordEasyLogin status", NamedTextColor.GOLD));
        // The config-failed test comes first, so a failed load is reported even if an
        // administrator also turned lockdown on. This line is sent before the null-config check,
        // so it still appears when loading failed.
        String lockdown = plugin.isConfigFailed() ? "yes - config failed to load"
                : plugin.isManualLockdown() ? "yes - turned on by an administrator" : "no";
        sender.sendMessage(line("locked down", lockdown));
        if (cfg == null) {
            sender.sendMessage(Component.text("config failed to load - see the startup log",
                    NamedTextColor.RED));
            return;
        }
        sender.sendMessage(line("gate enabled", Boolean.toString(cfg.enabled())));
        // String.valueOf prints the text null for a URI without a host instead of throwing.
        sender.sendMessage(line("webhook host", String.valueOf(cfg.webhookEndpoint().getHost())));
        sender.sendMessage(line("awaiting verification", Integer.toString(plugin.limbo().heldCount())));
        sender.sendMessage(line("pending codes", Integer.toString(plugin.verification().pendingCount())));
        sender.sendMessage(line("trusted sessions", Integer.toString(plugin.trustedSessions().size())));
        // The config builds this duration from whole hours, so toHours loses nothing.
        sender.sendMessage(line("trust window", cfg.trustDuration().toHours() + "h"));
    }

    private void reload(CommandSender sender) {
        // Returns null on success and an error text otherwise. The failure message tells the admin
        // that the server is now locked down.
        String error = plugin.reloadDiscordEasyLogin();
        if (error == null) {
            sender.sendMessage(Component.text("DiscordEasyLogin reloaded.", NamedTextColor.GREEN));
        } else {
            sender.sendMessage(Component.text("Reload failed, server is now locked down: " + error,
                    NamedTextColor.RED));
        }
    }

    private void showCode(CommandSender sender, String[] args) {
        // Only the local or remote console can see a code, so an in-game admin cannot read another
        // player's code in chat.
        if (!(sender instanceof ConsoleCommandSender) && !(sender instanceof RemoteConsoleCommandSender)) {
            sender.sendMessage(Component.text("This command can only be run from the server console.",
                    NamedTextColor.RED));
            return;
        }
        if (args.length != 2) {
            sender.sendMessage(Component.text("Usage: /discordeasylogin code <player>",
                    NamedTextColor.GRAY));
            return;
        }
        // Needs the full name of an online player, so a prefix such as Ste will not find Steve.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage(Component.text("No such player online.", NamedTextColor.RED));
            return;
        }
        VerificationManager.Pending pending = plugin.verification().peek(target.getUniqueId());
        if (pending == null) {
            sender.sendMessage(Component.text("No pending code for " + target.getName() + ".",
                    NamedTextColor.GRAY));
            return;
        }
        sender.sendMessage(Component.text(
                "Code for " + target.getName() + ": " + pending.code(), NamedTextColor.YELLOW));
    }

    private void trust(CommandSender sender, String[] args) {
        // Accepts only trust clear <player|all>, for example trust clear all or trust clear Steve;
        // trust Steve gets the usage line.
        if (args.length != 3 || !args[1].equalsIgnoreCase("clear")) {
            sender.sendMessage(Component.text(
                    "Usage: /discordeasylogin trust clear <player|all>", NamedTextColor.GRAY));
            return;
        }
        if (args[2].equalsIgnoreCase("all")) {
            plugin.trustedSessions().revokeAll();
            persist(sender);
            sender.sendMessage(Component.text("Cleared all trusted sessions.", NamedTextColor.GREEN));
            return;
        }
        // Returns null for a name the server has not cached, which lands in the unknown-player
        // branch.
        OfflinePlayer target = Bukkit.getOfflinePlayerIfCached(args[2]);
        UUID uuid = target == null ? null : target.getUniqueId();
        if (uuid == null) {
            sender.sendMessage(Component.text("Unknown player: " + args[2], NamedTextColor.RED));
            return;
        }
        plugin.trustedSessions().revoke(uuid);
        // The in-memory revoke has already happened, so after a failed save the success line still
        // follows the warning.
        persist(sender);
        sender.sendMessage(Component.text("Cleared trusted session for " + args[2] + ".",
                NamedTextColor.GREEN));
    }

    /** Turns the manual lockdown on or off. */
    private void lockdown(CommandSender sender, String[] args) {
        // A missing or extra argument becomes the empty string, which fails the on/off test and
        // prints usage. lockdown ON is lowercased to on and accepted.
        String state = (args.length == 2 ? args[1] : "").toLowerCase(Locale.ROOT);
        if (!state.equals("on") && !state.equals("off")) {
            sender.sendMessage(Component.text("Usage: /discordeasylogin lockdown <on|off>",
                    NamedTextColor.GRAY));
            return;
        }
        boolean on = state.equals("on");
        // The flag is set before the config-failed check, so off still clears it even when the
        // failed config keeps logins blocked.
        plugin.setManualLockdown(on);
        if (on) {
            sender.sendMessage(Component.text("Lockdown enabled - all logins are denied.",
                    NamedTextColor.RED));
        } else if (plugin.isConfigFailed()) {
            sender.sendMessage(Component.text("Manual lockdown cleared, but logins stay blocked: "
                    + "the config failed to load. Fix config.yml and run /discordeasylogin reload.",
                    NamedTextColor.RED));
        } else {
            sender.sendMessage(Component.text("Lockdown disabled.", NamedTextColor.GREEN));
        }
    }

    /**
     * Shared by both trust-clear paths. An IOException becomes a red warning, so the command still
     * finishes and replies.
     */
    private void persist(CommandSender sender) {
        try {
            plugin.trustedSessions().save();
        } catch (IOException e) {
            sender.sendMessage(Component.text(
                    "Warning: could not write sessions file: " + e.getMessage(), NamedTextColor.RED));
        }
    }

    /**
     * Builds one indented key: value row of the status report, with the key grey and the value
     * white.
     */
    private Component line(String key, String value) {
        return Component.text("  " + key + ": ", NamedTextColor.GRAY)
                .append(Component.text(value, NamedTextColor.WHITE));
    }

    @Override
    public @NotNull Collection<String> suggest(@NotNull CommandSourceStack source, @NotNull String[] args) {
        // While the first word is typed, every subcommand starting with it is offered: no
        // arguments gives all five, and lo gives only lockdown.
        if (args.length <= 1) {
            String prefix = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
            List<String> out = new ArrayList<>();
            for (String sub : SUBCOMMANDS) {
                if (sub.startsWith(prefix)) {
                    out.add(sub);
                }
            }
            return out;
        }
        // Later words depend on the subcommand and are not filtered by what is typed. code lists
        // every online player's name, and trust offers clear at the second word and all after it.
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "code" -> Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
            case "trust" -> args.length == 2 ? List.of("clear") : List.of("all");
            case "lockdown" -> List.of("on", "off");
            default -> List.of();
        };
    }
}
