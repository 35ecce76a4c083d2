/*
 * Stand-in for the engine's metric registry: metrics are kept by name in this process. Export to
 * the engine's monitoring is left out.
 */
package com.tibco.ep.dtm.metrics.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Registry
{
    private static final Logger LOGGER = LoggerFactory.getLogger(Registry.class);

    private static final Registry INSTANCE = new Registry();

    private final Map<String, IMetric> metrics = new ConcurrentHashMap<>();

    private Registry()
    {
    }

    public static Registry getInstance()
    {
        return INSTANCE;
    }

    /**
     * @throws IllegalArgumentException if the name is empty, holds white space or is already
     *         registered.
     */
    public IMetric register(String name, String description, AbstractMetricBuilder<? extends IMetric> builder)
    {
        if (name == null || name.isEmpty() || name.chars().anyMatch(Character::isWhitespace))
        {
            throw new IllegalArgumentException("invalid metric name \"" + name + "\"");
        }
        IMetric metric = builder.build(name);
        if (metrics.putIfAbsent(name, metric) != null)
        {
            throw new IllegalArgumentException("metric " + name + " is already registered");
        }
        LOGGER.debug("Registered metric {}: {}", name, description);
        return metric;
    }

    void unregister(String name)
    {
        if (metrics.remove(name) != null)
        {
            LOGGER.debug("Unregistered metric {}", name);
        }
    }
}
