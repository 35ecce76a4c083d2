/*
 * Stand-in for the engine's metric builder: it makes the metric that the registry keeps. Builder
 * options (units, tags) are left out.
 */
package com.tibco.ep.dtm.metrics.api;

public abstract class AbstractMetricBuilder<T extends IMetric>
{
    protected abstract T build(String name);
}
