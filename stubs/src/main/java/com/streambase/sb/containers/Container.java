/*
 * Stand-in for the server's container: a named module that is running, suspended or stopped.
 * Child containers and container connections are left out.
 */
package com.streambase.sb.containers;

import com.streambase.sb.runtime.Module;

public class Container
{
    private final String name;

    private final boolean systemContainer;

    private final boolean suspended;

    private final Module module;

    private volatile boolean started = true;

    public Container(String name, boolean systemContainer, boolean suspended, Module module)
    {
        this.name = name;
        this.systemContainer = systemContainer;
        this.suspended = suspended;
        this.module = module;
    }

    public String getName()
    {
        return name;
    }

    public boolean isSystemContainer()
    {
        return systemContainer;
    }

    public boolean isChildContainer()
    {
        return false;
    }

    /**
     * True while the container is started and not suspended.
     */
    public boolean isRunning()
    {
        return started && !suspended;
    }

    public Module getModule() throws ContainerNotStartedException
    {
        if (!started)
        {
            throw new ContainerNotStartedException("container " + name + " is not started");
        }
        return module;
    }

    void stop()
    {
        started = false;
    }
}
