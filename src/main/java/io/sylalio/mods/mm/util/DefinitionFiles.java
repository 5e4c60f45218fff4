package io.sylalio.mods.mm.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.sylalio.mods.mm.Ref;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

/** Definitions read at start-up, one JSON object per file of a config folder. */
public final class DefinitionFiles {

    private DefinitionFiles() {
    }

    /** Hands each file's object to read, in file name order; a file that fails is logged and skipped. */
    public static void read(Path folder, String what, Consumer<JsonObject> read) {
        List<Path> files = List.of();
        if (Files.isDirectory(folder)) {
            try (Stream<Path> list = Files.list(folder)) {
                files = list.filter(f -> f.toString().endsWith(".json")).sorted().toList();
            } catch (IOException e) {
                Ref.LOG.error("Can't list {} definitions in {}", what, folder, e);
            }
        }
        for (Path file : files) {
            try (Reader reader = Files.newBufferedReader(file)) {
                read.accept(JsonParser.parseReader(reader).getAsJsonObject());
            } catch (Exception e) {
                Ref.LOG.error("Skipping {} definition {}: {}", what, file.getFileName(), e.getMessage());
            }
        }
    }
}
