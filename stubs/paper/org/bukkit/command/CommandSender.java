// Stand-in for Paper's API (the host), which no registry serves here: only what the plugin and the example server use.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    void sendMessage(Component message);

    boolean hasPermission(String permission);
}
