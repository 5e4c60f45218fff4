/*
 * Reads a layer's "skip" JSON key as point indices and filters point anchors by it, either as
 * shared column objects or as a flat x, y, z array. parse runs on the layer JSON first; both keep
 * overloads return their input itself when the list is empty.
 */
package io.sylalio.mods.mm.client.fx;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The "skip" layer key: point anchor indices to leave out.
 */
final class FxSkip {
    /**
     * Shared empty result: a missing or null key allocates nothing, and keep short-circuits on its
     * zero length.
     */
    private static final int[] NONE = new int[0];

    private FxSkip() {}

    /** The point indices to leave out, from a number or list of numbers. */
    static int[] parse(JsonObject json) {
        if (!json.has("skip")) {
            return NONE;
        }

        JsonElement value = json.get("skip");

        if (value.isJsonNull()) {
            return NONE;
        } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
            // A single number yields a one-entry list; a string or boolean falls through to the
            // exception.
            return new int[] { value.getAsInt() };
        } else if (value.isJsonArray()) {
            int[] result = new int[value.getAsJsonArray().size()];

            for (int i = 0; i < result.length; i++) {
                result[i] = value.getAsJsonArray().get(i).getAsInt();
            }

            return result;
        }

        throw new IllegalArgumentException("layer 'skip' must be a list of point numbers");
    }

    static boolean has(int[] skip, int index) {
        for (int s : skip) {
            if (s == index) {
                return true;
            }
        }

        return false;
    }

    /** The columns to keep, as the same instances. */
    static FxColumn[] keep(FxColumn[] columns, int[] skip) {
        // Columns match by their own index, not by array position. Counting first sizes the result
        // exactly: columns 0, 1, 2 with skip [1] give a two-element array holding columns 0 and 2.
        if (columns == null || skip.length == 0) {
            return columns;
        }

        int count = 0;

        for (FxColumn c : columns) {
            if (!has(skip, c.index)) {
                count++;
            }
        }

        FxColumn[] result = new FxColumn[count];
        int i = 0;

        for (FxColumn c : columns) {
            if (!has(skip, c.index)) {
                result[i++] = c;
            }
        }

        return result;
    }

    /** The kept points of a flat x, y, z array. */
    static double[] keep(double[] points, int[] skip) {
        if (skip.length == 0) {
            return points;
        }

        // Here the index is the triple's position in the array; trailing values short of a full
        // triple are not copied.
        int n = points.length / 3;
        int count = 0;

        for (int p = 0; p < n; p++) {
            if (!has(skip, p)) {
                count++;
            }
        }

        double[] result = new double[count * 3];
        int i = 0;

        for (int p = 0; p < n; p++) {
            if (!has(skip, p)) {
                result[i++] = points[p * 3];
                result[i++] = points[p * 3 + 1];
                result[i++] = points[p * 3 + 2];
            }
        }

        return result;
    }
}
