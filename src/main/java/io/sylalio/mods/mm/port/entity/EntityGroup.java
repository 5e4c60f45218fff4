package io.sylalio.mods.mm.port.entity;

import java.util.Locale;

import net.minecraft.world.entity.EntityType;

/** A broad kind of entity an entity ingredient may ask for instead of one type or tag, with a type to picture it by. */
public enum EntityGroup {
    HOSTILE(EntityType.ZOMBIE),
    PASSIVE(EntityType.PIG);

    private final EntityType<?> representative;

    EntityGroup(EntityType<?> representative) {
        this.representative = representative;
    }

    /** The group as JSON and lang keys name it, e.g. {@code hostile}. */
    public String serialize() {
        return name().toLowerCase(Locale.ROOT);
    }

    public EntityType<?> representative() {
        return representative;
    }
}
