package io.sylalio.mods.mm.util;

import java.util.Locale;

/** Numbers as players read them. */
public final class NumberText {

    private NumberText() {
    }

    /** The exact number with thousands grouping ({@code 12,345}). */
    public static String grouped(long value) {
        return String.format(Locale.ROOT, "%,d", value);
    }
}
