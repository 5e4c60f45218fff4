// Stand-in for Minecraft's DefaultVertexFormat.
package com.mojang.blaze3d.vertex;

/**
 * Formats hold only a name, no vertex elements.
 */
public final class DefaultVertexFormat {
    public static final VertexFormat NEW_ENTITY = new VertexFormat("new_entity");
    public static final VertexFormat BLOCK = new VertexFormat("block");
    public static final VertexFormat POSITION_COLOR_NORMAL = new VertexFormat("position_color_normal");

    private DefaultVertexFormat() {
    }
}
