/*
 * Stand-in for the engine's InternalErrorException, complete for the launcher's use.
 */
package com.tibco.ep.dtm.logging;

public class InternalErrorException extends RuntimeException
{
    private static final long serialVersionUID = 1L;
}
