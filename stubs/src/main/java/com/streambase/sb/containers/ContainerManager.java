/*
 * Stand-in for the server's container manager: the server's containers, in deploy order, and
 * stopping them. Adding and removing containers at run time is left out.
 */
package com.streambase.sb.containers;

import com.streambase.sb.StreamBaseException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContainerManager
{
    private final List<Container> containers = new CopyOnWriteArrayList<>();

    public void add(Container container)
    {
        containers.add(container);
    }

    public List<Container> containers()
    {
        return List.copyOf(containers);
    }

    public void shutdown(boolean force) throws StreamBaseException
    {
        containers.forEach(Container::stop);
    }
}
