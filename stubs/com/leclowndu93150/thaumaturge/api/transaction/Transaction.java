// Stand-in for Thaumaturge's Transaction: changes made in it stay only if it is committed before it closes.
package com.leclowndu93150.thaumaturge.api.transaction;

import java.util.ArrayList;
import java.util.List;

public final class Transaction implements TransactionContext, AutoCloseable {
    private final List<CloseCallback> callbacks = new ArrayList<>();
    private boolean committed;

    private Transaction() {
    }

    public static Transaction openRoot() {
        return new Transaction();
    }

    public void commit() {
        committed = true;
    }

    @Override
    public void addCloseCallback(CloseCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void close() {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            callbacks.get(i).onClose(committed);
        }
        callbacks.clear();
    }
}
