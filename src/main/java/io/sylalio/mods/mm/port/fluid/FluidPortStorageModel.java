package io.sylalio.mods.mm.port.fluid;

import io.sylalio.mods.mm.port.IPortStorageModel;

import java.util.function.BooleanSupplier;

/**
 * @param rows         rows of tanks
 * @param columns      tanks per row
 * @param tankCapacity millibuckets one tank holds
 * @param voidExcess   whether outputs that don't fit are voided instead of blocking the machine
 * @param priority     the priority a new port starts with
 */
public record FluidPortStorageModel(int rows, int columns, int tankCapacity, BooleanSupplier voidExcess, int priority)
    implements IPortStorageModel {

    public int tanks() {
        return rows * columns;
    }
}
