/*
 * Tests the fragment's built-in metrics. One child JVM receives tuples on its EventFlow port while
 * the debug log shows the tuples-rate metric; another uses an engine name the metric registry
 * refuses. An in-process test wires a StreamBaseServer into the singleton FragmentMetricsTask by
 * reflection. It then follows the processed-tuple count and the queue-depth entries in the static
 * METRIC_MAP as containers are processed, added stopped, and shut down. Because the task and its
 * map are shared state, whatever this test leaves in them is visible to other code in the same
 * JVM.
 */
package com.tibco.ep.sb.rt.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.streambase.sb.containers.Container;
import com.streambase.sb.runtime.Module;
import com.streambase.sb.runtime.ResourcePathResolver;
import com.streambase.sb.runtime.RuntimeEnv;
import com.streambase.sb.sbd.SBDConf;
import com.streambase.sb.sbd.StreamBaseNode;
import com.streambase.sb.sbd.StreamBaseServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FragmentMetricsTaskTest
{
    @TempDir
    Path directory;

    @Test
    void tuplesSentToTheListenPortAreSampledAsTheTuplesRate() throws Exception
    {
        // The 256 MB heap gives the byte-usage check below its bound, and the debug level makes
        // the metric log lines appear.
        try (ExampleEngineProcess engine = new ExampleEngineProcess(List.of("-Xmx256m", "-Dcom.tibco.ep.dtm.fragment.type=ep-eventflow-fragment",
                "-Dorg.slf4j.simpleLogger.defaultLogLevel=debug"), directory.toString(), "port=0"))
        {
            int port = Integer.parseInt(engine.await("EventFlow fragment URI sb://[^:]+:(\\d+)").group(1));
            // In a 256 MB heap a count of KB stays below 262144, the bytes in use do not.
            assertTrue(Long.parseLong(engine.await("utilization\\.bytes value (\\d+)").group(1)) > 262144);
            // Before any tuple arrives, the rate is marked with 0.
            engine.await("Metric builtin\\.engine\\.engine\\.tuples\\.rate marked 0 ");
            try (Socket client = new Socket("localhost", port))
            {
                // Seven newline-separated values; the rate metric's count reaches 7 in the line
                // awaited next.
                client.getOutputStream().write("1\n2\n3\n4\n5\n6\n7\n".getBytes(StandardCharsets.UTF_8));
            }
            engine.await("Metric builtin\\.engine\\.engine\\.tuples\\.rate marked \\d+ \\(count 7,");
            assertEquals(0, engine.stop());
            // Shutting down unregisters the metric.
            engine.await("Unregistered metric builtin\\.engine\\.engine\\.tuples\\.rate");
        }
    }

    @Test
    void refusedRegistrationIsLogged() throws Exception
    {
        try (ExampleEngineProcess engine = new ExampleEngineProcess(List.of("-Dcom.tibco.ep.dtm.fragment.type=ep-eventflow-fragment",
                "-Dcom.kabira.platform.engine.name=my engine"), directory.toString()))
        {
            engine.await("Failed starting built-in metrics for engine my engine: invalid metric name");
            assertEquals(255, engine.stop());
        }
    }

    @Test
    void stoppedContainerLeavesTheBaselineAndItsQueueMetrics() throws Exception
    {
        Path application = directory.resolve("sb.deploy");
        try (OutputStream out = Files.newOutputStream(application))
        {
            // An empty properties XML file serves as the application deploy file.
            new Properties().storeToXML(out, null);
        }
        StreamBaseServer server = new StreamBaseServer(RuntimeEnv.createEnv(SBDConf.EMPTY_CONF, false, "", new ResourcePathResolver()),
                application.toString(), "", 0, false, null, null, false);
        // The task is not reached through a launch here, so its server field is set by reflection
        // and its private count method is called by reflection.
        FragmentMetricsTask task = FragmentMetricsTask.getInstance();
        Field serverField = FragmentMetricsTask.class.getDeclaredField("streamBaseServer");
        serverField.setAccessible(true);
        serverField.set(task, server);
        Method processedTuples = FragmentMetricsTask.class.getDeclaredMethod("getProcessTuplesNumber");
        processedTuples.setAccessible(true);
        Field metricMap = FragmentMetricsTask.class.getDeclaredField("METRIC_MAP");
        metricMap.setAccessible(true);
        Map<?, ?> metrics = (Map<?, ?>) metricMap.get(null);
        try
        {
            // Drives the module of the container at index 1 directly, without sending tuples
            // through a port.
            Module module = server.getContainerManager().containers().get(1).getModule();
            assertEquals(0L, processedTuples.invoke(task));
            module.process();
            module.process();
            module.process();
            // Three process calls count as three processed tuples, and run registers a queue-depth
            // metric for the running container.
            task.run();
            assertTrue(metrics.keySet().stream().anyMatch(name -> name.toString().endsWith(".queue.default.depth.second")));
            assertEquals(3L, processedTuples.invoke(task));

            // A container named def, built with a module whose name is empty, is stopped through
            // its private stop method; adding it must not make run drop the existing queue
            // metrics.
            Container stopped = new Container("def", false, false, new Module("", "def"));
            Method stop = Container.class.getDeclaredMethod("stop");
            stop.setAccessible(true);
            stop.invoke(stopped);
            server.getContainerManager().add(stopped);
            task.run();
            assertTrue(metrics.keySet().stream().anyMatch(name -> name.toString().endsWith(".queue.default.depth.second")));

            // After the shutdown no container is left, so the count falls back to 0 and run
            // removes the queue-depth metrics.
            server.getContainerManager().shutdown(true);
            assertEquals(0L, processedTuples.invoke(task));
            task.run();
            assertFalse(metrics.keySet().stream().anyMatch(name -> name.toString().endsWith(".queue.default.depth.second")));
        }
        finally
        {
            // Runs even when an assertion fails, so the server never outlives the test.
            server.shutdownServer(StreamBaseNode.SHUTDOWN_EVERYTHING, 0);
        }
    }
}
