// Stand-in for Minecraft's Camera: position and basis vectors.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    /**
     * These vectors are fixed here, while Minecraft's camera turns them with its yaw and pitch.
     */
    private final Vector3f left = new Vector3f(1, 0, 0);
    private final Vector3f up = new Vector3f(0, 1, 0);
    private final Vector3f look = new Vector3f(0, 0, 1);

    public Vec3 getPosition() {
        return position;
    }

    public void setPosition(Vec3 position) {
        this.position = position;
    }

    public Vector3f getLeftVector() {
        return left;
    }

    public Vector3f getUpVector() {
        return up;
    }

    public Vector3f getLookVector() {
        return look;
    }
}
