/*
 * Stand-in for the engine's Transaction: run() executes on the calling thread, nested
 * transactions join the outermost one, and the transaction notifiers created inside it get
 * onCommit() when it ends normally. Outermost transactions run one at a time, in place of the
 * engine's isolation; object locking and undo of changes are left out.
 */
package com.kabira.platform;

import com.kabira.platform.swbuiltin.TransactionNotifier;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public abstract class Transaction
{
    private static final ThreadLocal<List<TransactionNotifier>> CURRENT = new ThreadLocal<>();

    private static final ReentrantLock ISOLATION = new ReentrantLock();

    private final String name;

    /**
     * Thrown by run() to roll the transaction back.
     */
    public static class Rollback extends Exception
    {
        private static final long serialVersionUID = 1L;
    }

    public Transaction(String name)
    {
        this.name = name;
    }

    protected abstract void run() throws Rollback;

    public void execute()
    {
        List<TransactionNotifier> notifiers = CURRENT.get();
        if (notifiers != null)
        {
            runUnchecked();
            return;
        }
        notifiers = new ArrayList<>();
        CURRENT.set(notifiers);
        ISOLATION.lock();
        try
        {
            runUnchecked();
        }
        finally
        {
            ISOLATION.unlock();
            CURRENT.remove();
        }
        for (TransactionNotifier notifier : notifiers)
        {
            notifier.onCommit();
        }
    }

    private void runUnchecked()
    {
        try
        {
            run();
        }
        catch (RuntimeException | Error e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new RuntimeException("Transaction " + name + " rolled back: " + e.getMessage(), e);
        }
    }

    /**
     * Registers a notifier with the current transaction.
     *
     * @throws IllegalStateException outside a transaction.
     */
    public static void register(TransactionNotifier notifier)
    {
        List<TransactionNotifier> notifiers = CURRENT.get();
        if (notifiers == null)
        {
            throw new IllegalStateException("no active transaction");
        }
        notifiers.add(notifier);
    }
}
