/*
 * Stand-in for the engine's NativeRuntime: life-cycle events are time stamps and a log line of
 * their duration. The engine's event recording is left out.
 */
package com.kabira.platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NativeRuntime
{
    private static final Logger LOGGER = LoggerFactory.getLogger(NativeRuntime.class);

    private NativeRuntime()
    {
    }

    public static long addLifeCycleBeginEvent(int type, String description)
    {
        return System.nanoTime();
    }

    public static void addLifeCycleEndEvent(int type, String description, long timestamp)
    {
        LOGGER.debug("Life-cycle event {} {} took {} ms", type, description, (System.nanoTime() - timestamp) / 1000000);
    }
}
