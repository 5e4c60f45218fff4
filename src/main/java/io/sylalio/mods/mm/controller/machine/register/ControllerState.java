package io.sylalio.mods.mm.controller.machine.register;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** What a controller shows in its block state: no structure, formed and idle, or running a recipe. */
public enum ControllerState implements StringRepresentable {
    UNFORMED,
    IDLE,
    WORKING;

    public static final EnumProperty<ControllerState> PROPERTY = EnumProperty.create("state", ControllerState.class);

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
