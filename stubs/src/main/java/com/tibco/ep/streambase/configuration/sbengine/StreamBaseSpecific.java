/*
 * Stand-in for the engine's StreamBase-specific settings: only the recompile behaviour.
 */
package com.tibco.ep.streambase.configuration.sbengine;

public final class StreamBaseSpecific
{
    public enum RecompileBehavior
    {
        RECOMPILE,
        CACHE
    }

    private StreamBaseSpecific()
    {
    }
}
