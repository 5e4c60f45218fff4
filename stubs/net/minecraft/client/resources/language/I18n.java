// Stand-in for Minecraft's I18n: translations of the loaded language, by key.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

/**
 * Formats a key's pattern from the loaded language; a pattern that fails to format comes back with
 * an error prefix.
 */
public final class I18n {
    private I18n() {
    }

    public static boolean exists(String key) {
        return Language.getInstance().has(key);
    }

    public static String get(String key, Object... args) {
        String pattern = Language.getInstance().getOrDefault(key);
        try {
            return String.format(pattern, args);
        } catch (java.util.IllegalFormatException e) {
            return "Format error: " + pattern;
        }
    }
}
