/*
 * Stand-in for the engine's ArtifactException: a StreamBaseException, so that EventFlowFragment,
 * which does not catch it, passes it on.
 */
package com.tibco.ep.sb.ads;

import com.streambase.sb.StreamBaseException;

public class ArtifactException extends StreamBaseException
{
    private static final long serialVersionUID = 1L;

    public ArtifactException(String message)
    {
        super(message);
    }
}
