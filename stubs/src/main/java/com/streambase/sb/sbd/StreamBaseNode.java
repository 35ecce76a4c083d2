/*
 * Stand-in for the server's node: its environment and containers.
 */
package com.streambase.sb.sbd;

import com.streambase.sb.containers.ContainerManager;
import com.streambase.sb.runtime.RuntimeEnv;

public class StreamBaseNode
{
    public static final int SHUTDOWN_EVERYTHING = 0;

    private final RuntimeEnv env;

    private final ContainerManager containerManager;

    StreamBaseNode(RuntimeEnv env, ContainerManager containerManager)
    {
        this.env = env;
        this.containerManager = containerManager;
    }

    public RuntimeEnv getEnv()
    {
        return env;
    }

    public ContainerManager getContainerManager()
    {
        return containerManager;
    }
}
