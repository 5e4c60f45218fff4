// Stand-in for LWJGL's GLFW: the window's keyboard, read by key code. There is no real window here, so
// the keys held are the ones a run puts in HELD.
package org.lwjgl.glfw;

import java.util.HashSet;
import java.util.Set;

public final class GLFW {
    public static final int GLFW_RELEASE = 0;
    public static final int GLFW_PRESS = 1;
    public static final int GLFW_KEY_SPACE = 32;
    public static final int GLFW_KEY_A = 65;
    public static final int GLFW_KEY_D = 68;
    public static final int GLFW_KEY_S = 83;
    public static final int GLFW_KEY_W = 87;
    public static final int GLFW_KEY_LEFT_SHIFT = 340;

    /** The keys held down now. */
    public static final Set<Integer> HELD = new HashSet<>();

    private GLFW() {
    }

    public static int glfwGetKey(long window, int key) {
        return HELD.contains(key) ? GLFW_PRESS : GLFW_RELEASE;
    }
}
