// Stand-in for Etheria's start-up: registers its ether orb, an item that holds ether.
package it.mralxart.etheria;

import it.mralxart.etheria.items.base.IEtherEntryItem;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class Etheria {
    private Etheria() {
    }

    public static void start() {
        Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("etheria", "ether_orb"), new EtherOrbItem());
    }

    static final class EtherOrbItem extends Item implements IEtherEntryItem {
        EtherOrbItem() {
            super(new Properties().stacksTo(1));
        }

        @Override
        public int getMaxEther() {
            return 1000;
        }
    }
}
