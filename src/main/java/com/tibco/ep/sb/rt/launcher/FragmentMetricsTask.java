/*
 * Samples engine metrics once a second on a timer thread and feeds them to histograms and meters:
 * heap bytes, heap percentage, tuples processed per tick, and one queue-depth meter per parallel
 * boundary sequencer of each started non-system container. init registers the three engine-wide
 * metrics in the shared static map and schedules run. Each run works inside a platform
 * transaction. It adds meters for newly seen queues and unregisters and drops those of stopped
 * containers or vanished queues, then updates every metric left in the map. stop cancels the
 * timer, unregisters and clears all metrics, and resets the tuple baseline.
 */
package com.tibco.ep.sb.rt.launcher;

import static com.tibco.ep.sb.rt.launcher.LauncherMessageBundle.BUILTIN_ENGINE_TUPLES_RATE_METRIC_DESCRIPTION;
import static com.tibco.ep.sb.rt.launcher.LauncherMessageBundle.ENGINE_CURRENT_HEAP_MEMORY_UTILIZATION_BYTES_METRIC_DESCRIPTION;
import static com.tibco.ep.sb.rt.launcher.LauncherMessageBundle.ENGINE_CURRENT_HEAP_MEMORY_UTILIZATION_PERCENTAGE_METRIC_DESCRIPTION;
import static com.tibco.ep.sb.rt.launcher.LauncherMessageBundle.ENGINE_PARALLEL_REGION_QUEUE_DEPTH_METRIC_DESCRIPTION;
import static com.tibco.ep.sb.rt.launcher.LauncherMessageBundle.FAILED_STARTING_ENGINE_BUILTIN_METRICS_ERROR;

import com.kabira.platform.Transaction;
import com.streambase.sb.CaptureTransformStrategy;
import com.streambase.sb.containers.ContainerNotStartedException;
import com.streambase.sb.runtime.Module.Scope;
import com.streambase.sb.runtime.StreamInfo;
import com.streambase.sb.sbd.StreamBaseServer;
import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.dtm.metrics.api.IHistogram;
import com.tibco.ep.dtm.metrics.api.IMeter;
import com.tibco.ep.dtm.metrics.api.IMetric;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only the single INSTANCE exists and TIMER is static, so init is meant to run once per class
 * loading; a TimerTask that is already scheduled cannot be scheduled again.
 */
class FragmentMetricsTask extends TimerTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(FragmentMetricsTask.class);

    private static final FragmentMetricsTask INSTANCE = new FragmentMetricsTask();

    /**
     * Keyed by the fully formatted metric name. addHistogram and addMeter put entries, run prunes
     * and updates them from the timer thread, and stop unregisters and clears them all.
     */
    private static final ConcurrentMap<String, BuiltinMetric<? extends IMetric>> METRIC_MAP = new ConcurrentHashMap<>();

    /**
     * Read once at class load; if the property is unset this is null, and both String.format and
     * MessageFormat render it as the text "null" in names and descriptions.
     */
    private static final String ENGINE_NAME = System.getProperty("com.kabira.platform.engine.name");
    private static final Timer TIMER = new Timer();
    /**
     * Total processed-tuple count at the previous sample; getProcessTuplesNumber returns the
     * current total minus this and then stores the current total here.
     */
    private long lastTuplesNumber = 0;

    private StreamBaseServer streamBaseServer;

    /**
     * Last per-container tuple total, kept so that a container's share can be taken out of
     * lastTuplesNumber when it stops or disappears.
     */
    private final Map<String, Long> containerProcessedTuplesNumberMap = new HashMap<>();

    static final String BUILTIN_ENGINE_TUPLES_RATE =
            "builtin.engine.%s.tuples.rate"; //$NON-NLS-1$

    static final String BUILTIN_ENGINE_HEAP_MEMORY_UTILIZATION_BYTES =
            "builtin.engine.%s.heap.memory.utilization.bytes"; //$NON-NLS-1$

    static final String BUILTIN_ENGINE_HEAP_MEMORY_UTILIZATION_PERCENTAGE =
            "builtin.engine.%s.heap.memory.utilization.percentage"; //$NON-NLS-1$

    /**
     * %1$s is the engine name and %2$s the queue path. belongsToContainer also uses this prefix
     * alone, with the container name and a dot as %2$s, so it only matches queue paths of that
     * container.
     */
    private static final String BUILTIN_ENGINE_QUEUE_DEPTH_PREFIX =
            "builtin.engine.%1$s.queue.%2$s"; //$NON-NLS-1$

    /**
     * Queue-depth names all end with this suffix and the engine-wide names do not, which is how
     * run picks out the queue metrics to prune.
     */
    private static final String BUILTIN_ENGINE_QUEUE_DEPTH_SUFFIX = ".depth.second";

    static final String BUILTIN_ENGINE_QUEUE_DEPTH =
            BUILTIN_ENGINE_QUEUE_DEPTH_PREFIX + BUILTIN_ENGINE_QUEUE_DEPTH_SUFFIX;


    private FragmentMetricsTask() {

    }

    static FragmentMetricsTask getInstance() {
        return INSTANCE;
    }

    /**
     * The three metrics are put into the map before the timer is scheduled, because a delay of 0
     * lets the first run fire at once and update whatever is in the map.
     */
    void init(StreamBaseServer streamBaseServer) {

        this.streamBaseServer = streamBaseServer;

        try {

            // getMemoryUsageKB is in kilobytes, so multiplying by 1024 records bytes.
            this.addHistogram(name(BUILTIN_ENGINE_HEAP_MEMORY_UTILIZATION_BYTES),
                              desc(ENGINE_CURRENT_HEAP_MEMORY_UTILIZATION_BYTES_METRIC_DESCRIPTION),
                              server -> server.getMemoryUsageKB() * 1024);

            // Multiplying before dividing keeps integer precision, and the result is truncated.
            // Example: 512000 KB with maxMemory 1048576000 gives 100*512000*1024/1048576000 = 50.
            this.addHistogram(name(BUILTIN_ENGINE_HEAP_MEMORY_UTILIZATION_PERCENTAGE),
                              desc(ENGINE_CURRENT_HEAP_MEMORY_UTILIZATION_PERCENTAGE_METRIC_DESCRIPTION),
                              server -> 100 * server.getMemoryUsageKB() * 1024 / Runtime.getRuntime().maxMemory());

            // The meter is marked with the delta since the previous tick, not a running total, so
            // at a one-second period it counts tuples per second.
            this.addMeter(name(BUILTIN_ENGINE_TUPLES_RATE),
                          desc(BUILTIN_ENGINE_TUPLES_RATE_METRIC_DESCRIPTION),
                          server -> this.getProcessTuplesNumber());

            // Fixed-rate scheduling: if a run is delayed, later runs fire sooner to keep the
            // average at one per 1000 ms.
            TIMER.scheduleAtFixedRate(this, 0, 1000);


        } catch (IllegalArgumentException e) {
            LOGGER.error(MessageFormat.format(FAILED_STARTING_ENGINE_BUILTIN_METRICS_ERROR,
                                              ENGINE_NAME,
                                              e.getMessage()));

            // Registration failure ends the whole JVM with status -1 rather than running without
            // metrics.
            System.exit(-1);
        }

    }

    @Override
    public void run() {

        // The body runs when execute is called, which happens immediately after this anonymous
        // Transaction is built.
        new Transaction("run metrics task on engine: " + ENGINE_NAME) {

            @Override
            protected void run() {
                // Names of all queue-depth metrics that belong to live sequencers in this pass;
                // any queue metric in the map but not in this list is unregistered and removed
                // below.
                List<String> visitedQueueDepthMetrics = new ArrayList<>();

                try {
                    streamBaseServer.getContainerManager()
                                    .containers()
                                    .stream()
                                    .filter(container -> !container.isSystemContainer())
                                    .map(container -> {

                                        try {
                                            // A container that is listed but not started throws
                                            // here; its queue metrics are unregistered and
                                            // removed, and null is returned so the nonNull filter
                                            // drops it.
                                            return container.getModule().getParallelBoundarySequencer();
                                        } catch (ContainerNotStartedException ignored) {
                                            // unregister the metric, if any exist
                                            METRIC_MAP.forEach((key, value) -> {
                                                // The metrics are unregistered before they are
                                                // removed from the map, so each one is still
                                                // reachable when unregister is called on it.
                                                if (belongsToContainer(key, container.getName())) {
                                                    value.unregister();
                                                }
                                            });

                                            METRIC_MAP.entrySet()
                                                      .removeIf(entry -> belongsToContainer(entry.getKey(),
                                                                                            container.getName()));

                                            // The peek that follows records the name of every live
                                            // sequencer, including ones already in the map, before
                                            // the filter that keeps only new ones. For those, the
                                            // meter sums each target's queued count with negatives
                                            // taken as 0; for example 3, -1 and 4 give 7.
                                            return null;
                                        }
                                    })
                                    .filter(Objects::nonNull)
                                    .peek(streamTargetSequencer -> visitedQueueDepthMetrics.add(
                                            queueMetricName(streamTargetSequencer.getPath()
                                                                                 .toString())))
                                    .filter(streamTargetSequencer -> !METRIC_MAP.containsKey(queueMetricName(
                                            streamTargetSequencer.getPath()
                                                                 .toString())))
                                    .forEach(streamTargetSequencer -> addMeter(queueMetricName(streamTargetSequencer.getPath()
                                                                                                                    .toString()),
                                                                               queueMetricDesc(streamTargetSequencer.getPath()
                                                                                                                    .toString()),
                                                                               server -> Arrays.stream(streamTargetSequencer.getTargets())
                                                                                               .mapToLong(sequencedStreamTarget -> sequencedStreamTarget.getQueuedCount() < 0 ?
                                                                                                                                   0L :
                                                                                                                                   sequencedStreamTarget.getQueuedCount())
                                                                                               .sum()));

                } catch (IllegalArgumentException e) {
                    // The same failure handling as in init: log and exit the JVM.
                    LOGGER.error(MessageFormat.format(FAILED_STARTING_ENGINE_BUILTIN_METRICS_ERROR,
                                                      ENGINE_NAME,
                                                      e.getMessage()));

                    System.exit(-1);
                }

                // unregister not existed queue's metric
                METRIC_MAP.keySet().stream()
                          .filter(metricName -> metricName.endsWith(BUILTIN_ENGINE_QUEUE_DEPTH_SUFFIX)
                                         && !visitedQueueDepthMetrics.contains(metricName))
                          .forEach(metricName -> METRIC_MAP.get(metricName)
                                                           .unregister());

                // This removes from the map the stale queue metrics that the stream above has just
                // unregistered.
                METRIC_MAP.entrySet()
                          .removeIf(entrySet -> entrySet.getKey()
                                                        .endsWith(BUILTIN_ENGINE_QUEUE_DEPTH_SUFFIX)
                                  && !visitedQueueDepthMetrics.contains(entrySet.getKey()));

                // Every remaining metric, including meters added earlier in this pass, gets one
                // value per tick.
                METRIC_MAP.values()
                          .forEach(builtinMetric -> builtinMetric.update(streamBaseServer));
            }
        }.execute();
    }

    /**
     * Sums nextTupleId - 1 over the public dequeueable streams of each started non-system
     * container. Example: last 1200 with A=700 and B=500; B then stops, so last becomes 700 and
     * B's share 0; A is now 750, so the result is 50.
     */
    private long getProcessTuplesNumber() {
        // An AtomicLong is used because the lambda below cannot assign to a local variable, but it
        // can add to a holder object.
        AtomicLong currentTuplesNumberPerEngine = new AtomicLong();
        List<String> visitedContainers = new ArrayList<>();

        streamBaseServer.getNode()
                        .getContainerManager()
                        .containers()
                        .stream()
                        .filter(container -> !container.isSystemContainer())
                        .forEach(container -> {
                            visitedContainers.add(container.getName());
                            try {
                                final long currentTuplesNumberPerContainer = container.getModule()
                                                                                      .getMetaData()
                                                                                      .getStreams(false,
                                                                                                  CaptureTransformStrategy.RAW)
                                                                                      .stream()
                                                                                      .filter(Objects::nonNull)
                                                                                      .filter(StreamInfo::isDequeueable)
                                                                                      .filter(streamInfo -> streamInfo.getScope() == Scope.PUBLIC)
                                                                                      .mapToLong(streamInfo -> streamInfo.getNextTupleId() -
                                                                                              1)
                                                                                      .sum();
                                containerProcessedTuplesNumberMap.put(container.getName(),
                                                                      currentTuplesNumberPerContainer);
                                currentTuplesNumberPerEngine.addAndGet(currentTuplesNumberPerContainer);


                            } catch (ContainerNotStartedException ex) {
                                // Taking the stopped container's last share out of the baseline
                                // keeps its drop from showing up as a negative delta.
                                lastTuplesNumber -= containerProcessedTuplesNumberMap.getOrDefault(container.getName(),
                                                                                                   0L);
                                containerProcessedTuplesNumberMap.put(container.getName(), 0L);
                            }
                        });

        // Containers no longer listed at all have their last share taken out of the baseline in
        // the same way, and the next step removes their entries.
        containerProcessedTuplesNumberMap.keySet()
                                         .stream()
                                         .filter(containerName -> !visitedContainers.contains(containerName))
                                         .forEach(containerName -> lastTuplesNumber -= containerProcessedTuplesNumberMap.get(
                                                 containerName));

        containerProcessedTuplesNumberMap.entrySet()
                                         .removeIf(entry -> !visitedContainers.contains(entry.getKey()));


        long diff = currentTuplesNumberPerEngine.get() - lastTuplesNumber;
        lastTuplesNumber = currentTuplesNumberPerEngine.get();

        return diff;
    }

    /**
     * After cancel the static Timer accepts no new tasks, so init cannot schedule metrics again in
     * this class loading.
     */
    void stop() {
        TIMER.cancel();
        METRIC_MAP.values()
                  .forEach(BuiltinMetric::unregister);
        METRIC_MAP.clear();
        lastTuplesNumber = 0;
    }

    private String desc(String template) {
        return MessageFormat.format(template, ENGINE_NAME);
    }

    /**
     * The template takes the queue path as {0} and the engine name as {1}.
     */
    private String queueMetricDesc(String queueName) {
        return MessageFormat.format(ENGINE_PARALLEL_REGION_QUEUE_DEPTH_METRIC_DESCRIPTION,
                                    queueName,
                                    ENGINE_NAME);
    }


    private String name(String template) {
        return String.format(template, ENGINE_NAME);
    }

    /**
     * Example: engine e1 and queue path c.p give builtin.engine.e1.queue.c.p.depth.second.
     */
    private String queueMetricName(String queueName) {
        return String.format(BUILTIN_ENGINE_QUEUE_DEPTH,
                             ENGINE_NAME,
                             queueName);
    }

    /**
     * A value error or state error is logged at error level and swallowed, so one failing metric
     * does not stop the others from updating in the same run. A second add under the same name
     * replaces the earlier map entry.
     */
    private void addHistogram(String name, String description, Function<StreamBaseServer, Long> valueGetter) {
        BiConsumer<IHistogram, StreamBaseServer> handler = (histogram, streamBaseServer) -> {
            try {
                histogram.addValue(valueGetter.apply(streamBaseServer));
            } catch (IllegalArgumentException | IllegalStateException ex) {
                LoggingHelpers.error(LoggerFactory.getLogger(FragmentMetricsTask.class),
                                     ex);
            }
        };

        BuiltinMetric<IHistogram> builtinMetric = new BuiltinMetric<>(name,
                                                                      description,
                                                                      IHistogram.builder(),
                                                                      handler);

        METRIC_MAP.put(name, builtinMetric);
    }

    /**
     * Handles errors the same way as addHistogram, but logs at warning level.
     */
    private void addMeter(String name, String description, Function<StreamBaseServer, Long> valueGetter) {
        BiConsumer<IMeter, StreamBaseServer> handler = (meter, streamBaseServer) -> {
            try {
                meter.markEvent(valueGetter.apply(streamBaseServer));
            } catch (IllegalArgumentException | IllegalStateException ex) {
                LoggingHelpers.warn(LoggerFactory.getLogger(FragmentMetricsTask.class),
                                    ex);
            }
        };

        BuiltinMetric<IMeter> builtinMetric = new BuiltinMetric<>(name,
                                                                  description,
                                                                  IMeter.builder(),
                                                                  handler);
        METRIC_MAP.put(name, builtinMetric);

    }


    /**
     * Example: engine e1 and container c give the prefix builtin.engine.e1.queue.c., and the
     * trailing dot keeps container c from matching queue paths of container cd.
     */
    private boolean belongsToContainer(String metricName, String containerName) {
        return metricName.startsWith(String.format(BUILTIN_ENGINE_QUEUE_DEPTH_PREFIX,
                                                   ENGINE_NAME,
                                                   containerName + "."));
    }
}
