package io.sylalio.mods.mm.port.etheria.ether;

import io.sylalio.mods.mm.port.IPortStorageModel;

/**
 * Storage model for an Etheria Ether port.
 *
 * @param capacity   total Ether the port can hold
 * @param vesselRate max Ether moved to/from a vessel item per tick (0 = unlimited)
 */
public record EtheriaEtherPortStorageModel(long capacity, long vesselRate) implements IPortStorageModel {
}
