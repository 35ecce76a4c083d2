/*
 * Stand-in for the server's ContainerNotStartedException, complete for the launcher's use.
 */
package com.streambase.sb.containers;

import com.streambase.sb.StreamBaseException;

public class ContainerNotStartedException extends StreamBaseException
{
    private static final long serialVersionUID = 1L;

    public ContainerNotStartedException(String message)
    {
        super(message);
    }
}
