package io.sylalio.mods.mm.port.botania.mana;

import io.sylalio.mods.mm.port.IPortStorageModel;

/**
 * @param capacity mana the port holds
 */
public record BotaniaManaPortStorageModel(int capacity) implements IPortStorageModel {
}
