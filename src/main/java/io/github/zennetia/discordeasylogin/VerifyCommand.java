/*
 * Handles the verify command: non-player senders get a red refusal, players who give anything but
 * exactly one argument get the configured usage text, and otherwise the single argument is handed
 * to the gate service.
 */
package io.github.zennetia.discordeasylogin;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.Collection;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/** The {@code /verify <code>} command. Code checking is delegated to {@link GateService}. */
public final class VerifyCommand implements BasicCommand {

    private final DiscordEasyLoginPlugin plugin;
    private final GateService gate;

    public VerifyCommand(DiscordEasyLoginPlugin plugin, GateService gate) {
        this.plugin = plugin;
        this.gate = gate;
    }

    @Override
    public void execute(@NotNull CommandSourceStack source, @NotNull String[] args) {
        // The pattern binding supplies the Player needed for later messages and submission; the
        // console and other senders stop here.
        if (!(source.getSender() instanceof Player player)) {
            source.getSender().sendMessage(Component.text("Only players can verify.", NamedTextColor.RED));
            return;
        }
        // Zero or several words, such as "/verify AB CD", show usage rather than joining the words
        // or picking one.
        if (args.length != 1) {
            player.sendMessage(Text.render(plugin.config().messages().usage()));
            return;
        }
        // The argument is passed exactly as typed, with no trimming or case change in this method.
        gate.submit(player, args[0]);
    }

    @Override
    public @NotNull Collection<String> suggest(@NotNull CommandSourceStack source, @NotNull String[] args) {
        // No completions are offered.
        return List.of();
    }
}
