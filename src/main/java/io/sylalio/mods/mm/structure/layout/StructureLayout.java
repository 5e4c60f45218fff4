package io.sylalio.mods.mm.structure.layout;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;

/** A structure's layout: its key grid and the piece each key stands for. */
@Getter
public class StructureLayout {
    private final StructureCharGrid charGrid;
    private final Map<StructureKeyChar, StructureLayoutPiece> pieces;
    /** Every piece at its position relative to the controller, per rotation. */
    private final Map<Rotation, List<PositionedLayoutPiece>> rotatedPositionedPieces = new EnumMap<>(Rotation.class);

    public StructureLayout(StructureCharGrid charGrid, Map<StructureKeyChar, StructureLayoutPiece> pieces) {
        this.charGrid = charGrid;
        this.pieces = pieces;
        BlockPos controller = charGrid.getControllerPos();
        for (Rotation rotation : Rotation.values()) {
            List<PositionedLayoutPiece> list = new ArrayList<>();
            for (int y = 0; y < charGrid.height(); y++) {
                List<String> rows = charGrid.layer(y);
                for (int z = 0; z < rows.size(); z++) {
                    for (int x = 0; x < rows.get(z).length(); x++) {
                        StructureLayoutPiece piece = pieces.get(new StructureKeyChar(rows.get(z).charAt(x)));
                        if (piece != null) {
                            BlockPos relative = new BlockPos(x - controller.getX(), y - controller.getY(), z - controller.getZ());
                            list.add(new PositionedLayoutPiece(relative.rotate(rotation), piece));
                        }
                    }
                }
            }
            rotatedPositionedPieces.put(rotation, List.copyOf(list));
        }
    }
}
