// Stand-in for Minecraft's GameRenderer: the main camera.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

/**
 * Hands out one camera and one light texture, made with the renderer and returned the same on each
 * call.
 */
public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();

    public LightTexture lightTexture() {
        return lightTexture;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }
}
