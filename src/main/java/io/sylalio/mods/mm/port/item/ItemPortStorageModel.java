package io.sylalio.mods.mm.port.item;

import io.sylalio.mods.mm.port.IPortStorageModel;

import java.util.function.BooleanSupplier;

/**
 * @param rows         rows of slots, 1 to 4
 * @param columns      slots per row, 1 to 9
 * @param voidExcess   whether outputs that don't fit are voided instead of blocking the machine
 * @param slotCapacity the most items one slot holds, whatever the item's stack size
 * @param priority     the priority a new port starts with
 */
public record ItemPortStorageModel(int rows, int columns, BooleanSupplier voidExcess, int slotCapacity, int priority)
    implements IPortStorageModel {

    public int slots() {
        return rows * columns;
    }
}
