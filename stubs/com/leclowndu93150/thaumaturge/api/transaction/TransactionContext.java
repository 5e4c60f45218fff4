// Stand-in for Thaumaturge's TransactionContext: an open transaction that journals may take part in.
package com.leclowndu93150.thaumaturge.api.transaction;

public interface TransactionContext {
    /** Called back when the transaction closes, committed or not. */
    void addCloseCallback(CloseCallback callback);

    @FunctionalInterface
    interface CloseCallback {
        void onClose(boolean committed);
    }
}
