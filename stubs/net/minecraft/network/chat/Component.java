// Stand-in for Minecraft 1.21.1's Component: styled text with siblings.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) { return new MutableComponent(text); }

    Style getStyle();

    /** The plain text of this component and its siblings, without styles. */
    String getString();

    MutableComponent copy();
}
