// Stand-in for Astral Sorcery's LumenLike: anything that names a kind of lumen.
package hellfirepvp.astralsorcery.common.lumen;

public interface LumenLike {
    Lumen asLumen();
}
