// Stand-in for Minecraft's Component (chat text): only the members the mod, the launcher and the client call.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** Stand-in only: this component's own literal text, without its siblings. */
    String text();

    Style getStyle();

    List<Component> getSiblings();

    /** The plain text of this component and all its siblings, in order. */
    default String getString() {
        StringBuilder sb = new StringBuilder(text());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }
}
