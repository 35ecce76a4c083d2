/*
 * Stand-in for the engine's TransactionNotifier: it joins the transaction it is created in and
 * gets onCommit() when that transaction commits. Rollback notification is left out.
 */
package com.kabira.platform.swbuiltin;

import com.kabira.platform.Transaction;

public abstract class TransactionNotifier
{
    /**
     * @throws IllegalStateException when created outside a transaction.
     */
    protected TransactionNotifier()
    {
        Transaction.register(this);
    }

    public abstract void onCommit();
}
