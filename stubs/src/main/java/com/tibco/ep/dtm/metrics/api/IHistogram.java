/*
 * Stand-in for the engine's histogram metric: count, minimum, maximum and last value. Percentiles
 * are left out.
 */
package com.tibco.ep.dtm.metrics.api;

import org.slf4j.LoggerFactory;

/**
 * Each added value updates a count, minimum and maximum under the instance lock and is logged at
 * debug; unregister removes the name from Registry.
 */
public interface IHistogram extends IMetric
{
    void addValue(long value);

    static AbstractMetricBuilder<IHistogram> builder()
    {
        return new AbstractMetricBuilder<IHistogram>()
        {
            @Override
            protected IHistogram build(String name)
            {
                return new IHistogram()
                {
                    private long count;

                    private long minimum = Long.MAX_VALUE;

                    private long maximum = Long.MIN_VALUE;

                    private long last;

                    @Override
                    public synchronized void addValue(long value)
                    {
                        count++;
                        minimum = Math.min(minimum, value);
                        maximum = Math.max(maximum, value);
                        last = value;
                        LoggerFactory.getLogger(IHistogram.class).debug("Metric {} value {} (count {}, minimum {}, maximum {})",
                                name, last, count, minimum, maximum);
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
