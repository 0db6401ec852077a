// Stand-in for Paper's API (the host), which no registry serves here: only what the plugin and the example server use.
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.List;

public interface BasicCommand {
    /** The arguments are the words after the label. */
    void execute(CommandSourceStack source, String[] args);

    /** A line that ends in a space has an empty last argument. */
    default Collection<String> suggest(CommandSourceStack source, String[] args) {
        return List.of();
    }

    /** Checked by the server before execute and suggest; null lets everyone run it. */
    default String permission() {
        return null;
    }
}
