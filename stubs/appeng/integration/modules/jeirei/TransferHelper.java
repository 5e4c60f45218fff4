// Stand-in for AE2's TransferHelper: the tooltip of the pattern encoding button, which says more when some of
// the recipe's slots can be crafted by the network.
package appeng.integration.modules.jeirei;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public final class TransferHelper {
    private TransferHelper() {
    }

    public static List<Component> createEncodingTooltip(boolean hasCraftable) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("gui.ae2.EncodePattern"));
        if (hasCraftable) lines.add(Component.translatable("gui.ae2.CraftableSlotsHighlighted"));
        return lines;
    }
}
