package io.github.zennetia.discordeasylogin;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/** Turns configured texts into chat components and fills the plain Discord template. */
public final class Text {

    /** A {@code <name>} placeholder in plain text. */
    private static final Pattern PLACEHOLDER = Pattern.compile("<([a-z_]+)>");

    private Text() {
    }

    /**
     * Parses MiniMessage text. The arguments are (name, value) pairs, inserted unparsed, so a
     * player name or a number is never read as a tag.
     */
    public static Component render(String miniMessage, String... placeholders) {
        TagResolver.Builder resolvers = TagResolver.builder();
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            resolvers.resolver(Placeholder.unparsed(placeholders[i], placeholders[i + 1]));
        }
        return MiniMessage.miniMessage().deserialize(miniMessage, resolvers.build());
    }

    /**
     * Puts each value in place of its {@code <name>} in one pass, so an inserted value is never
     * filled again. Unknown placeholders and everything else are left as they are.
     */
    public static String fill(String template, String... placeholders) {
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            values.put(placeholders[i], placeholders[i + 1]);
        }
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(out,
                    Matcher.quoteReplacement(values.getOrDefault(matcher.group(1), matcher.group())));
        }
        return matcher.appendTail(out).toString();
    }
}
