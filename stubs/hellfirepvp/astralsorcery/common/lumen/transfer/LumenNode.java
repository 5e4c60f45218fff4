// Stand-in for Astral Sorcery's LumenNode: a block's place in a level's lumen network, and the lumen a
// source offers.
package hellfirepvp.astralsorcery.common.lumen.transfer;

import hellfirepvp.astralsorcery.common.lumen.Lumen;

import java.util.Set;

import net.minecraft.core.BlockPos;

public final class LumenNode {
    private final BlockPos pos;
    private final ConnectionType type;
    private Set<Lumen> provided = Set.of();

    LumenNode(BlockPos pos, ConnectionType type) {
        this.pos = pos;
        this.type = type;
    }

    public BlockPos getPos() {
        return pos;
    }

    public ConnectionType getType() {
        return type;
    }

    public Set<Lumen> getProvidedLumenTypes() {
        return provided;
    }

    void setProvided(Set<Lumen> provided) {
        this.provided = Set.copyOf(provided);
    }

    public enum ConnectionType {
        SOURCE,
        RELAY,
        RECEIVER
    }
}
