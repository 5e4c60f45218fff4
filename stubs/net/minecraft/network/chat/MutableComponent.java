// Stand-in for Minecraft's MutableComponent: text with a style and appended siblings; translation keys resolve on read.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final String fallback;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) {
        this(text, key, args, null);
    }

    MutableComponent(String text, String key, Object[] args, String fallback) {
        this.text = text;
        this.key = key;
        this.args = args;
        this.fallback = fallback;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting f : formats) style = style.applyFormat(f);
        return this;
    }

    public MutableComponent withStyle(Style style) {
        // Replaces the whole style here; Minecraft's withStyle(Style) merges, so fields the given
        // style leaves unset keep their current values.
        this.style = style;
        return this;
    }

    public MutableComponent withColor(int rgb) {
        style = style.withColor(rgb);
        return this;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, args, fallback);
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder();
        if (key == null) {
            out.append(text);
        } else {
            Object[] shown = new Object[args.length];
            for (int i = 0; i < args.length; i++)
                shown[i] = args[i] instanceof Component c ? c.getString() : args[i];
            String pattern = Language.getInstance().getOrDefault(key);
            if (fallback != null && pattern.equals(key)) pattern = fallback;
            try {
                // String.format honours every Java specifier, e.g. %d or %.2f, while Minecraft's
                // translations accept only %s, positional %1$s and %%, so a pattern can render
                // differently here.
                out.append(String.format(pattern, shown));
            } catch (java.util.IllegalFormatException e) {
                out.append(pattern);
            }
        }
        siblings.forEach(s -> out.append(s.getString()));
        return out.toString();
    }

    // What ComponentSerialization writes.
    String text() {
        return text;
    }

    String key() {
        return key;
    }

    Object[] args() {
        return args;
    }

    String fallback() {
        return fallback;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent m && Objects.equals(m.text, text) && Objects.equals(m.key, key)
            && Arrays.equals(m.args, args) && m.siblings.equals(siblings) && m.style.equals(style);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, Arrays.hashCode(args), siblings, style);
    }

    @Override
    public String toString() {
        return getString();
    }
}
