// Stand-in for Thaumaturge's SnapshotJournal: keeps its owner's state from before a transaction, puts it
// back if the transaction is not committed, and tells the owner once a committed one closes.
package com.leclowndu93150.thaumaturge.api.transaction;

import java.util.IdentityHashMap;
import java.util.Map;

public abstract class SnapshotJournal<T> {
    private final Map<TransactionContext, T> snapshots = new IdentityHashMap<>();

    protected abstract T createSnapshot();

    protected abstract void revertToSnapshot(T snapshot);

    protected void onRootCommit(T original) {
    }

    /** Call before changing the owner's state inside the transaction. */
    public void updateSnapshots(TransactionContext transaction) {
        if (snapshots.containsKey(transaction)) {
            return;
        }
        snapshots.put(transaction, createSnapshot());
        transaction.addCloseCallback(committed -> {
            T original = snapshots.remove(transaction);
            if (committed) {
                onRootCommit(original);
            } else {
                revertToSnapshot(original);
            }
        });
    }
}
