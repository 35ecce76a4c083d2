/*
 * Stand-in for the server's stream description: scope, whether it can be dequeued, and the id of
 * its next tuple. The stream's schema is left out.
 */
package com.streambase.sb.runtime;

import java.util.concurrent.atomic.AtomicLong;

public class StreamInfo
{
    private final Module.Scope scope;

    private final boolean dequeueable;

    private final AtomicLong nextTupleId = new AtomicLong(1);

    StreamInfo(Module.Scope scope, boolean dequeueable)
    {
        this.scope = scope;
        this.dequeueable = dequeueable;
    }

    public Module.Scope getScope()
    {
        return scope;
    }

    public boolean isDequeueable()
    {
        return dequeueable;
    }

    public long getNextTupleId()
    {
        return nextTupleId.get();
    }

    void emit()
    {
        nextTupleId.incrementAndGet();
    }
}
