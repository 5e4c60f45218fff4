// Stand-in for Thaumaturge's IEssentiaStorage: what a block holds, moved in transactions.
package com.leclowndu93150.thaumaturge.api.essentia;

import com.leclowndu93150.thaumaturge.api.aspect.AspectList;
import com.leclowndu93150.thaumaturge.api.aspect.IAspect;
import com.leclowndu93150.thaumaturge.api.transaction.TransactionContext;

import net.minecraft.core.Holder;

/**
 * Insert and extract each come in a simulate form and a transaction form.
 */
public interface IEssentiaStorage {
    AspectList contents();

    int insert(Holder<IAspect> aspect, int amount, boolean simulate);

    int insert(Holder<IAspect> aspect, int amount, TransactionContext transaction);

    int extract(Holder<IAspect> aspect, int amount, boolean simulate);

    int extract(Holder<IAspect> aspect, int amount, TransactionContext transaction);

    long contentRevision();
}
