// Stand-in for Minecraft's MouseHandler: which mouse buttons are held down. The host clicks without
// holding, so none is held unless a run sets one.
package net.minecraft.client;

public class MouseHandler {
    public boolean leftPressed;
    public boolean rightPressed;

    public boolean isLeftPressed() {
        return leftPressed;
    }

    public boolean isRightPressed() {
        return rightPressed;
    }
}
