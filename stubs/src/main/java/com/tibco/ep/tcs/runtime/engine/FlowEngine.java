/*
 * Stand-in for the TCS flow engine: it binds its deploy port, keeps the running flow and blocks
 * until shut down. Executing the flow's steps and deploying over the port are left out.
 */
package com.tibco.ep.tcs.runtime.engine;

import com.tibco.ep.tcs.runtime.config.FlowConfig;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FlowEngine
{
    private static final Logger LOGGER = LoggerFactory.getLogger(FlowEngine.class);

    private static final FlowEngine INSTANCE = new FlowEngine();

    private final CountDownLatch stopped = new CountDownLatch(1);

    private ServerSocket deploySocket;

    private FlowConfig runningFlow;

    private FlowEngine()
    {
    }

    public static FlowEngine getInstance()
    {
        return INSTANCE;
    }

    /**
     * @param deployPort 0 or more binds that port (0: any free port); below 0, no port.
     */
    public synchronized void init(String engineName, int deployPort, ClassLoader loader, Path outputFolder) throws IOException
    {
        if (deployPort >= 0)
        {
            deploySocket = new ServerSocket(deployPort);
            LOGGER.info("TCS flow engine {} deploy port {}, output in {}", engineName, deploySocket.getLocalPort(), outputFolder);
        }
        else
        {
            LOGGER.info("TCS flow engine {} without a deploy port, output in {}", engineName, outputFolder);
        }
    }

    public synchronized void runFlow(FlowConfig flow)
    {
        runningFlow = flow;
        LOGGER.info("Running flow {}", runningFlow.getIdentification().getUniqueID());
    }

    public void awaitShutdown() throws InterruptedException
    {
        stopped.await();
    }

    public synchronized void shutdown()
    {
        if (deploySocket != null)
        {
            try
            {
                deploySocket.close();
            }
            catch (IOException e)
            {
                LOGGER.debug("Closing the deploy port failed: {}", e.getMessage());
            }
        }
        runningFlow = null;
        LOGGER.info("TCS flow engine shut down");
        stopped.countDown();
    }
}
