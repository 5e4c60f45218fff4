// Stand-in for Minecraft's Component: chat text, literal or translated through the loaded language.
package net.minecraft.network.chat;

public interface Component extends FormattedText {
    @Override
    String getString();

    Style getStyle();

    MutableComponent copy();

    java.util.List<Component> getSiblings();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    /** Translated when the language has the key, else the fallback text. */
    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(null, key, args, fallback);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
