// Stand-in for Minecraft's EntityType: a kind of entity, registered by id, with its translated name. Only the
// vanilla types the mod's runs use are here.
package net.minecraft.world.entity;

import net.minecraft.Util;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class EntityType<T extends Entity> {
    public static final EntityType<?> PIG = register("pig");
    public static final EntityType<?> ZOMBIE = register("zombie");

    private static EntityType<?> register(String name) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name), new EntityType<>());
    }

    public Component getDescription() {
        return Component.translatable(Util.makeDescriptionId("entity", BuiltInRegistries.ENTITY_TYPE.getKey(this)));
    }
}
