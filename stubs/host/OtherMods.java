// The other mods whose stand-ins do something as they start: register their blocks and items, or (KubeJS)
// load the plugins mods list. They start before the mod, as NeoForge orders mods that it depends on.
package host;

import net.neoforged.fml.ModList;

final class OtherMods {
    private OtherMods() {
    }

    static void start() {
        ModList mods = ModList.get();
        if (mods.isLoaded("framedblocks")) xfacthd.framedblocks.FramedBlocks.start();
        if (mods.isLoaded("etheria")) it.mralxart.etheria.Etheria.start();
        if (mods.isLoaded("mysticalagriculture")) com.blakebr0.mysticalagriculture.registry.CropRegistry.start();
        if (mods.isLoaded("create")) com.simibubi.create.Create.start();
        if (mods.isLoaded("ae2")) appeng.core.AppEng.start();
        if (mods.isLoaded("kubejs")) dev.latvian.mods.kubejs.KubeJS.start();
    }
}
