// Stand-in for GeckoLib's GeoObjectRenderer: draws an animatable's baked model, after asking its
// controllers what plays, as six quads a cube, centred on the block the pose stands at.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.model.GeoModel;

/**
 * Runs the controllers before each draw but moves no bone by their result, so models show in rest
 * pose, unlike GeckoLib, which animates bones.
 */
public class GeoObjectRenderer<T extends GeoAnimatable> {
    /** Each face's corners as 0/1 picks of a cube's min and max, and its normal. */
    private static final int[][][] FACES = {
        {{0, 0, 0}, {1, 0, 0}, {1, 0, 1}, {0, 0, 1}, {0, -1, 0}}, {{0, 1, 1}, {1, 1, 1}, {1, 1, 0}, {0, 1, 0}, {0, 1, 0}},
        {{1, 1, 0}, {1, 0, 0}, {0, 0, 0}, {0, 1, 0}, {0, 0, -1}}, {{0, 1, 1}, {0, 0, 1}, {1, 0, 1}, {1, 1, 1}, {0, 0, 1}},
        {{0, 1, 0}, {0, 0, 0}, {0, 0, 1}, {0, 1, 1}, {-1, 0, 0}}, {{1, 1, 1}, {1, 0, 1}, {1, 0, 0}, {1, 1, 0}, {1, 0, 0}}};

    private final GeoModel<T> model;

    public GeoObjectRenderer(GeoModel<T> model) {
        this.model = model;
    }

    public void render(PoseStack poseStack, T animatable, @Nullable MultiBufferSource bufferSource, @Nullable RenderType renderType,
                       @Nullable VertexConsumer buffer, int packedLight, float partialTick) {
        BakedGeoModel baked = GeckoLibCache.getBakedModels().get(model.getModelResource(animatable));
        if (baked == null) {
            throw new IllegalArgumentException("Unable to find model " + model.getModelResource(animatable));
        }
        animatable.getAnimatableInstanceCache().getManagerForId(0).update(animatable.getTick(animatable));
        RenderType type = renderType != null ? renderType : RenderType.entityCutoutNoCull(model.getTextureResource(animatable));
        VertexConsumer consumer = buffer != null ? buffer : bufferSource.getBuffer(type);
        poseStack.pushPose();
        poseStack.translate(0.5f, 0.51f, 0.5f);
        baked.topLevelBones().forEach(bone -> drawBone(poseStack, bone, consumer, packedLight));
        poseStack.popPose();
    }

    private static void drawBone(PoseStack pose, GeoBone bone, VertexConsumer consumer, int light) {
        for (GeoCube cube : bone.cubes()) {
            double[] min = cube.origin();
            double[] size = cube.size();
            for (int[][] face : FACES) {
                for (int c = 0; c < 4; c++) {
                    // Each corner's UV is the 0 or 1 picked for x and z, so the whole texture
                    // covers every face, where GeckoLib uses the model's face UVs.
                    consumer.addVertex(pose.last(), (float) (min[0] + face[c][0] * size[0]) / 16, (float) (min[1] + face[c][1] * size[1]) / 16,
                            (float) (min[2] + face[c][2] * size[2]) / 16)
                        .setColor(0xFFFFFFFF).setUv(face[c][0], face[c][2]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(pose.last(), face[4][0], face[4][1], face[4][2]);
                }
            }
        }
        bone.children().forEach(child -> drawBone(pose, child, consumer, light));
    }
}
