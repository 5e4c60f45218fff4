// Stand-in for NeoForge's CustomizeGuiOverlayEvent: the F3 screen's text lines.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;

public abstract class CustomizeGuiOverlayEvent extends Event {
    public static class DebugText extends CustomizeGuiOverlayEvent {
        /**
         * Both lists start empty in this stub, while NeoForge passes in the game's own F3 lines.
         */
        private final List<String> left = new ArrayList<>();
        private final List<String> right = new ArrayList<>();

        public List<String> getLeft() {
            return left;
        }

        public List<String> getRight() {
            return right;
        }
    }
}
