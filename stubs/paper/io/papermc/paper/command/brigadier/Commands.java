// Stand-in for Paper's API (the host), which no registry serves here: only what the plugin and the example server use.
package io.papermc.paper.command.brigadier;

import java.util.Collection;

public interface Commands {
    void register(String label, String description, Collection<String> aliases, BasicCommand command);
}
