/*
 * Declares the launcher's log and metric-description message templates as public static String
 * fields, which the class's static initializer fills through MessageBundle.initializeMessages.
 * FragmentMetricsTask formats the metric and error templates with MessageFormat.
 */
package com.tibco.ep.sb.rt.launcher;

import com.tibco.ep.dtm.logging.MessageBundle;

/**
 * Logging message placeholders.
 */
public class LauncherMessageBundle
        extends MessageBundle
{
    public static String BUILTIN_ENGINE_TUPLES_RATE_METRIC_DESCRIPTION;
    public static String ENGINE_CURRENT_HEAP_MEMORY_UTILIZATION_BYTES_METRIC_DESCRIPTION;
    public static String ENGINE_CURRENT_HEAP_MEMORY_UTILIZATION_PERCENTAGE_METRIC_DESCRIPTION;
    /**
     * Formatted with the queue path as {0} and the engine name as {1}; the other metric
     * descriptions take only the engine name as {0}.
     */
    public static String ENGINE_PARALLEL_REGION_QUEUE_DEPTH_METRIC_DESCRIPTION;
    public static String FAILED_STARTING_ENGINE_BUILTIN_METRICS_ERROR;
    public static String SBAR_CACHE_ENABLE;
    public static String SBAR_CACHE_CONFIGS_CHANGED_MESSAGE;
    public static String SBAR_CACHE_METADATA_READ_FAILURE;
    public static String SBAR_CACHE_METADATA_WRITE_FAILURE;
    public static String SBAR_CACHE_REMOVE_FILE_FAILURE;
    public static String SBAR_CACHE_CREATE_DIRECTORY_FAILURE;
    public static String SBAR_CACHE_DIRECTORY_READ_FAILURE;
    public static String SBAR_CACHE_CLEAN_FAILURE;
    public static String SBAR_CACHE_DISABLED;

    static {
        MessageBundle.initializeMessages(LauncherMessageBundle.class);
    }
}
