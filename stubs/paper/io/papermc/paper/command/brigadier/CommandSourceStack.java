// Stand-in for Paper's API (the host), which no registry serves here: only what the plugin and the example server use.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

public interface CommandSourceStack {
    CommandSender getSender();
}
