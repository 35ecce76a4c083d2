/*
 * Stand-in for the engine's ManagedObject: live instances are kept in this process's memory.
 * Shared memory, persistence, locking and distribution are left out.
 */
package com.kabira.platform;

import java.util.ArrayList;
import java.util.List;

public abstract class ManagedObject
{
    private static final List<Object> INSTANCES = new ArrayList<>();

    protected ManagedObject()
    {
        synchronized (INSTANCES)
        {
            INSTANCES.add(this);
        }
    }

    /**
     * The live instances of a class and its subclasses, in creation order.
     */
    public static <T> List<T> extent(Class<T> type)
    {
        List<T> extent = new ArrayList<>();
        synchronized (INSTANCES)
        {
            for (Object o : INSTANCES)
            {
                if (type.isInstance(o))
                {
                    extent.add(type.cast(o));
                }
            }
        }
        return extent;
    }

    /**
     * Takes the object out of the extent; an object that was never in it is simply dropped.
     */
    public static void delete(Object o)
    {
        synchronized (INSTANCES)
        {
            INSTANCES.remove(o);
        }
    }
}
