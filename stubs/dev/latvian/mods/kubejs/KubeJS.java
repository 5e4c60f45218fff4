// Stand-in for KubeJS's start-up: finds the plugins mods list in kubejs.plugins.txt, and gives scripts
// the event groups and bindings they register.
package dev.latvian.mods.kubejs;

import dev.latvian.mods.kubejs.event.EventGroup;
import dev.latvian.mods.kubejs.plugin.KubeJSPlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class KubeJS {
    /** The event groups scripts see, by name. */
    public static final Map<String, EventGroup> GROUPS = new LinkedHashMap<>();
    /** The globals scripts see, by name. */
    public static final Map<String, Object> BINDINGS = new LinkedHashMap<>();

    private KubeJS() {
    }

    public static void start() {
        GROUPS.clear();
        BINDINGS.clear();
        for (KubeJSPlugin plugin : plugins()) {
            plugin.init();
            plugin.registerEvents(group -> GROUPS.put(group.name, group));
            plugin.registerBindings(BINDINGS::put);
        }
    }

    private static List<KubeJSPlugin> plugins() {
        List<KubeJSPlugin> plugins = new ArrayList<>();
        try {
            for (URL url : Collections.list(KubeJS.class.getClassLoader().getResources("kubejs.plugins.txt"))) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                    for (String line : reader.lines().map(String::strip).filter(l -> !l.isEmpty() && !l.startsWith("#")).toList()) {
                        // Only the line's first word, the class name, is read, while KubeJS also
                        // reads the words after it as mod ids that must be loaded.
                        plugins.add((KubeJSPlugin) Class.forName(line.split("\\s+")[0]).getConstructor().newInstance());
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("KubeJS plugin", e);
        }
        return plugins;
    }
}
