// Stand-in for NeoForge's ModConfigSpec: typed config values with defaults and ranges, read from and
// saved to a TOML file of "[section]" headers and "key = value" lines. Values can't be read before the
// config is loaded.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private Path file;
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        values.forEach(v -> v.spec = this);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Reads the file where it exists; values it lacks or that are invalid keep their defaults. */
    public void load(Path file) {
        this.file = file;
        Map<String, String> read = new LinkedHashMap<>();
        if (Files.exists(file)) {
            try {
                String section = "";
                // Only one-line entries are read, so an array spread over several lines or a value
                // followed by a # comment is not parsed the way TOML would read it.
                for (String line : Files.readAllLines(file)) {
                    line = line.strip();
                    if (line.startsWith("[")) section = line.substring(1, line.length() - 1) + ".";
                    else if (line.contains("=") && !line.startsWith("#"))
                        read.put(section + line.substring(0, line.indexOf('=')).strip(), line.substring(line.indexOf('=') + 1).strip());
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        for (ConfigValue<?> v : values) v.read(read.get(v.path));
        loaded = true;
    }

    /** Writes every value back to the file. */
    public void save() {
        if (file == null) return;
        StringBuilder out = new StringBuilder();
        String section = null;
        for (ConfigValue<?> v : values) {
            int dot = v.path.lastIndexOf('.');
            String s = dot < 0 ? "" : v.path.substring(0, dot);
            if (!s.equals(section)) {
                if (!s.isEmpty()) out.append('[').append(s).append("]\n");
                section = s;
            }
            if (v.comment != null) out.append("# ").append(v.comment).append('\n');
            out.append(v.path.substring(dot + 1)).append(" = ").append(v.write()).append('\n');
        }
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> sections = new ArrayList<>();
        private String comment;

        public Builder push(String section) {
            sections.add(section);
            return this;
        }

        public Builder pop() {
            sections.remove(sections.size() - 1);
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            value.comment = comment;
            comment = null;
            values.add(value);
            return value;
        }

        private String path(String key) {
            return sections.isEmpty() ? key : String.join(".", sections) + "." + key;
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(new BooleanValue(path(key), defaultValue));
        }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            return add(new IntValue(path(key), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String key, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(key), defaultValue, min, max));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String key, E defaultValue) {
            return add(new EnumValue<>(path(key), defaultValue));
        }

        /** A list of values, each checked by the validator; a list with an invalid element keeps the default. */
        public <T> ConfigValue<List<? extends T>> defineList(String key, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(new ListValue<>(path(key), defaultValue, elementValidator));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(values));
        }
    }

    public abstract static class ConfigValue<T> {
        final String path;
        final T defaultValue;
        String comment;
        ModConfigSpec spec;
        private T value;

        ConfigValue(String path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
        }

        public T get() {
            if (spec == null || !spec.loaded) throw new IllegalStateException("Cannot get config value before config is loaded.");
            return value;
        }

        public void set(T value) {
            this.value = value;
        }

        public void save() {
            spec.save();
        }

        /** The parsed text if it is valid, else the default. */
        void read(String text) {
            T parsed = null;
            if (text != null) {
                try {
                    parsed = parse(text);
                } catch (RuntimeException ignored) {
                    // an invalid value falls back to the default, as the real config corrects it
                }
            }
            value = parsed != null ? parsed : defaultValue;
        }

        abstract T parse(String text);

        String write() {
            return String.valueOf(value);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) {
            super(path, defaultValue);
        }

        @Override
        Boolean parse(String text) {
            return text.equals("true") ? Boolean.TRUE : text.equals("false") ? Boolean.FALSE : null;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min, max;

        IntValue(String path, int defaultValue, int min, int max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Integer parse(String text) {
            int v = Integer.parseInt(text);
            // An out-of-range number takes the default here, where NeoForge's range check clamps
            // it to the nearer bound.
            return v < min || v > max ? null : v;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min, max;

        DoubleValue(String path, double defaultValue, double min, double max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Double parse(String text) {
            double v = Double.parseDouble(text);
            // An out-of-range number gives the default here, not the nearer bound NeoForge clamps
            // to.
            return v < min || v > max ? null : v;
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(String path, E defaultValue) {
            super(path, defaultValue);
        }

        @Override
        E parse(String text) {
            // Names must match in case here; NeoForge's enum values accept any case by default.
            return Enum.valueOf(defaultValue.getDeclaringClass(), text.replace("\"", ""));
        }

        @Override
        String write() {
            return "\"" + get().name() + "\"";
        }
    }

    /** A TOML array of strings: {@code ["a", "b"]}. */
    public static class ListValue<T> extends ConfigValue<List<? extends T>> {
        private final Predicate<Object> elementValidator;

        ListValue(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            super(path, defaultValue);
            this.elementValidator = elementValidator;
        }

        @Override
        @SuppressWarnings("unchecked")
        List<? extends T> parse(String text) {
            if (!text.startsWith("[") || !text.endsWith("]")) return null;
            List<Object> list = new ArrayList<>();
            // Splitting on every comma cuts a quoted element that holds a comma, which TOML keeps
            // whole.
            for (String part : text.substring(1, text.length() - 1).split(",")) {
                String element = part.strip();
                if (element.isEmpty()) continue;
                if (element.startsWith("\"") && element.endsWith("\"") && element.length() >= 2) element = element.substring(1, element.length() - 1);
                if (!elementValidator.test(element)) return null;
                list.add(element);
            }
            return (List<? extends T>) List.copyOf(list);
        }

        @Override
        String write() {
            List<String> quoted = new ArrayList<>();
            for (Object element : get()) quoted.add("\"" + element + "\"");
            return "[" + String.join(", ", quoted) + "]";
        }
    }
}
