/*
 * Maps between a scroll offset and a thumb's size and position within a track of fixed pixel
 * length.
 */
package io.sylalio.mods.mm.client.tool.page;

import net.minecraft.util.Mth;

/** The gallery's draggable scrollbar geometry: one track, thumb sized by content and offset by scroll. */
public record ScrollBar(int track, int max) {
    private static final int MIN_THUMB = 10;

    public int thumb() {
        if (max() <= 0) return track();
        // Thumb size is track*track/(track+max), at least 10 and at most the track; track 200 with
        // max 48 gives 161.
        return Math.min(track(), Math.max(MIN_THUMB, track() * track() / (track() + max())));
    }

    /** Thumb offset within the track, in pixels, for a given scroll. */
    public int thumbTop(int scroll) {
        return max() <= 0 ? 0 : scroll * (track() - thumb()) / max();
    }

    /** Scroll offset for a thumb top, clamped to the scroll range. */
    public int scrollFor(double offset) {
        var room = track() - thumb();
        // Inverse of thumbTop, rounded and kept within 0..max; zero when the thumb fills the
        // track.
        return room <= 0 || max() <= 0 ? 0 : Mth.clamp((int) Math.round(offset * max() / room), 0, max());
    }

}
