package io.sylalio.mods.mm;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod's shared constants: its logger, its ids and the ids of its port types, attachments and textures. */
public final class Ref {
    public static final Logger LOG = LoggerFactory.getLogger("mm");

    private Ref() {
    }

    /** An id in the mod's namespace, e.g. {@code mm:select_recipe}. */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("mm", path);
    }

    /** Port type ids, as pack makers write them in port and ingredient JSON. */
    public static final class Ports {
        public static final ResourceLocation ITEM = id("item");
        public static final ResourceLocation FLUID = id("fluid");
        public static final ResourceLocation ENERGY = id("energy");
        public static final ResourceLocation BOTANIA_MANA = id("botania_mana");
        public static final ResourceLocation PNEUMATIC_AIR = id("pneumatic_air");
        public static final ResourceLocation CREATE_KINETIC = id("create_kinetic");
        public static final ResourceLocation ASTRAL_LUMEN = id("astral_lumen");
        public static final ResourceLocation ASTRAL_STARLIGHT = id("astral_starlight");
        public static final ResourceLocation THAUMATURGE_ESSENTIA = id("thaumaturge_essentia");
        public static final ResourceLocation ETHERIA_ETHER = id("etheria_ether");

        private Ports() {
        }
    }

    /** Structure attachment ids. */
    public static final class StructureAttachments {
        public static final ResourceLocation VISUALS = id("visuals");

        private StructureAttachments() {
        }
    }

    /** Textures of the mod's screens. */
    public static final class UiTextures {
        public static final ResourceLocation PORT_GUI = id("textures/gui/port.png");
        public static final ResourceLocation SLOT_PARTS = id("textures/gui/slot_parts.png");

        private UiTextures() {
        }
    }
}
