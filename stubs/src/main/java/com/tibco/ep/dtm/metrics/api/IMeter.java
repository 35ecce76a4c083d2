/*
 * Stand-in for the engine's meter metric: the count of events and their mean rate per second.
 * Moving-average rates are left out.
 */
package com.tibco.ep.dtm.metrics.api;

import org.slf4j.LoggerFactory;

/**
 * Each mark adds to a running count and logs the mean rate since construction, with elapsed time
 * floored at one nanosecond.
 */
public interface IMeter extends IMetric
{
    void markEvent(long events);

    static AbstractMetricBuilder<IMeter> builder()
    {
        return new AbstractMetricBuilder<IMeter>()
        {
            @Override
            protected IMeter build(String name)
            {
                return new IMeter()
                {
                    private final long start = System.nanoTime();

                    private long count;

                    @Override
                    public synchronized void markEvent(long events)
                    {
                        count += events;
                        double seconds = Math.max(System.nanoTime() - start, 1) / 1e9;
                        LoggerFactory.getLogger(IMeter.class).debug("Metric {} marked {} (count {}, rate {}/s)",
                                name, events, count, String.format("%.2f", count / seconds));
                    }

                    @Override
                    public void unregister()
                    {
                        Registry.getInstance().unregister(name);
                    }
                };
            }
        };
    }
}
