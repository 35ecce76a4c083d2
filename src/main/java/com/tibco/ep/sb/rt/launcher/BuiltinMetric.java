package com.tibco.ep.sb.rt.launcher;

import com.streambase.sb.sbd.StreamBaseServer;
import com.tibco.ep.dtm.metrics.api.AbstractMetricBuilder;
import com.tibco.ep.dtm.metrics.api.IMetric;
import com.tibco.ep.dtm.metrics.api.Registry;

import java.util.function.BiConsumer;

/**
 * BuiltinMetric is responsible for managing a built-in metric and it's updater.
 * 
 */
class BuiltinMetric<T extends IMetric>
{
    private final T metric;
    private final BiConsumer<T, StreamBaseServer> updater;
    
    /**
     * Construct a BuiltinMetric by registering the metric with the engine and storing
     * the updater.
     * 
     * @param name the fully qualified name of the metric to be registered with the engine.
     * @param description the description of the metric to be registered with the engine.
     * @param builder the builder for the metric.
     * @param updater the metric updater.
     * 
     * @throws IllegalArgumentException if name is invalid or the metric cannot be registered with the engine.
     */
    @SuppressWarnings("unchecked")
    BuiltinMetric(String name, String description, AbstractMetricBuilder<T> builder, BiConsumer<T, StreamBaseServer> updater)
    {
        // Unchecked cast of whatever the registry returns for this builder. A mismatch with T
        // surfaces only where the metric is later used as T. A refused registration reaches the
        // caller as the registry's IllegalArgumentException, which the metrics task reports.
        metric = (T)Registry.getInstance().register(name, description, builder);
        
        this.updater = updater;
    }
    
    /**
     * Unregister the metric from the engine.
     */
    void unregister()
    {
        metric.unregister();
    }
    
    /**
     * Execute the metric updater, providing the StreamBase server
     * as input.
     * 
     * @param server StreamBase server to be used as input to the metric updater.
     */
    void update(StreamBaseServer server)
    {
        // Each call hands the updater the same registered metric plus the server passed in.
        updater.accept(metric, server);
    }
}
