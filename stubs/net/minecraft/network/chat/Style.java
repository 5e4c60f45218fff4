// Stand-in for Minecraft's Style: a text colour and the formats set on it.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.ChatFormatting;

import org.jetbrains.annotations.Nullable;

public final class Style {
    public static final Style EMPTY = new Style(null, EnumSet.noneOf(ChatFormatting.class));
    @Nullable private final Integer color;
    private final Set<ChatFormatting> formats;

    private Style(@Nullable Integer color, Set<ChatFormatting> formats) {
        this.color = color;
        this.formats = formats;
    }

    @Nullable
    public Integer getColor() {
        return color;
    }

    public boolean isBold() {
        return formats.contains(ChatFormatting.BOLD);
    }

    public Style withColor(int rgb) {
        return new Style(rgb, formats);
    }

    public Style applyFormat(ChatFormatting format) {
        // Minecraft's applyFormat turns RESET into an empty style and sets bold, italic and the
        // like as flags; here every format that is not a colour is added to the set.
        if (format.isColor()) return new Style(format.getColor(), formats);
        EnumSet<ChatFormatting> set = formats.isEmpty() ? EnumSet.noneOf(ChatFormatting.class) : EnumSet.copyOf(formats);
        set.add(format);
        return new Style(color, set);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && java.util.Objects.equals(s.color, color) && s.formats.equals(formats);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(color, formats);
    }
}
