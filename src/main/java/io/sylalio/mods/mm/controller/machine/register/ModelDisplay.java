/*
 * Three-way display mode with a cycling step and a lowercase text form. next() goes ON, OFF,
 * HIDDEN, ON, but skips OFF when there are no animations, and parse() returns null for any name
 * that matches no constant.
 */
package io.sylalio.mods.mm.controller.machine.register;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public enum ModelDisplay {
    ON,
    OFF,
    HIDDEN;

    public ModelDisplay next(boolean hasAnimations) {
        return switch (this) {
            case ON -> hasAnimations ? OFF : HIDDEN;
            case OFF -> HIDDEN;
            case HIDDEN -> ON;
        };
    }

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Nullable
    public static ModelDisplay parse(String name) {
        for (ModelDisplay display : values()) {
            if (display.serializedName().equals(name)) {
                return display;
            }
        }
        return null;
    }
}
