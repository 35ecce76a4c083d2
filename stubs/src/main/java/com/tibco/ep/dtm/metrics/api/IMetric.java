/*
 * Stand-in for the engine's metric interface: only unregistering. Export of metrics to the
 * engine's monitoring is left out.
 */
package com.tibco.ep.dtm.metrics.api;

public interface IMetric
{
    void unregister();
}
