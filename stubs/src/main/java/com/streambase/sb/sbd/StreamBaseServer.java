/*
 * Stand-in for the StreamBase server: it binds its listen port, loads the application (a
 * Properties XML file naming one container, its module, the suspend flag, cached archives and
 * LiveView ports) into a system container and one application container, passes each line that a
 * client sends through the first running application container, and, for a LiveView
 * application, takes the LiveView client's shutdown request on the LiveView ports. Running
 * EventFlow modules, the client protocol and TLS are left out.
 */
package com.streambase.sb.sbd;

import com.streambase.sb.StreamBaseException;
import com.streambase.sb.containers.Container;
import com.streambase.sb.containers.ContainerManager;
import com.streambase.sb.runtime.Module;
import com.streambase.sb.runtime.RuntimeEnv;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamBaseServer
{
    private static final Logger LOGGER = LoggerFactory.getLogger(StreamBaseServer.class);

    private final StreamBaseNode node;

    private final ServerSocket listener;

    private final List<ServerSocket> liveViewListeners = new ArrayList<>();

    private final String liveViewUser;

    private final String liveViewPassword;

    private final CountDownLatch stopped = new CountDownLatch(1);

    public StreamBaseServer(RuntimeEnv env, String appPath, String unused, int port, boolean suspend, Object user, Object password,
            boolean unusedFlag) throws StreamBaseException
    {
        File appFile = new File(appPath);
        Properties app = SBDConf.load(appFile);
        String containerName = app.getProperty("container", "default");
        String moduleName = loadModuleName(env, appFile, app, containerName);

        ContainerManager containerManager = new ContainerManager();
        containerManager.add(new Container("system", true, false, new Module("", "system")));
        containerManager.add(new Container(containerName, false, suspend || Boolean.parseBoolean(app.getProperty("suspend")),
                new Module(moduleName, containerName)));
        node = new StreamBaseNode(env, containerManager);

        listener = bind(port, "EventFlow client API listen port");
        liveViewUser = app.getProperty("liveview.user");
        liveViewPassword = app.getProperty("liveview.password");
        for (String key : new String[] { "liveview.port", "liveview.ssl.port" })
        {
            int liveViewPort = Integer.parseInt(app.getProperty(key, "-1"));
            if (liveViewPort > 0)
            {
                liveViewListeners.add(bind(liveViewPort, "LiveView " + key));
            }
        }
        LOGGER.info("Server loaded {} with container {} (module \"{}\"), listening on port {}", appPath, containerName, moduleName,
                getListenPort());
    }

    /**
     * A cached archive named by the application is loaded; else a non-empty module name is an
     * archive that must exist, and with an archive cache directory the container's archive is
     * stored there as container.sbar, holding the module name.
     */
    private static String loadModuleName(RuntimeEnv env, File appFile, Properties app, String containerName)
            throws StreamBaseException
    {
        String cached = app.getProperty("sbar." + containerName);
        Path cacheDirectory = env.getStreamBaseArchiveCacheDirectory().orElse(null);
        if (cached != null && cacheDirectory != null)
        {
            Path archive = appFile.getAbsoluteFile().toPath().resolveSibling(cached);
            try
            {
                String moduleName = Files.readString(archive);
                LOGGER.info("Container {} loaded from cached archive {}", containerName, archive);
                return moduleName;
            }
            catch (IOException e)
            {
                throw new StreamBaseException("Cannot read cached archive: " + e, e, archive.toString());
            }
        }
        String moduleName = app.getProperty("module", "");
        if (!moduleName.isEmpty() && !new File(moduleName).isFile())
        {
            throw new StreamBaseException("Cannot load module archive " + moduleName, null, moduleName);
        }
        if (cacheDirectory != null)
        {
            Path archive = cacheDirectory.resolve(containerName + ".sbar");
            try
            {
                Files.writeString(archive, moduleName);
                LOGGER.info("Container {} stored in archive cache as {}", containerName, archive);
            }
            catch (IOException e)
            {
                throw new StreamBaseException("Cannot write cached archive: " + e, e, archive.toString());
            }
        }
        return moduleName;
    }

    private static ServerSocket bind(int port, String what) throws StreamBaseException
    {
        try
        {
            return new ServerSocket(port);
        }
        catch (IOException e)
        {
            throw new StreamBaseException(what + " \"" + port + "\" is in use: " + e.getMessage(), e);
        }
    }

    /**
     * Serves until shutdownServer.
     *
     * @return 0.
     */
    public int runServer() throws InterruptedException
    {
        accept(listener, (line, reply) -> process());
        for (ServerSocket liveViewListener : liveViewListeners)
        {
            accept(liveViewListener, this::shutdownRequest);
        }
        stopped.await();
        return 0;
    }

    private void process()
    {
        for (Container container : node.getContainerManager().containers())
        {
            if (!container.isSystemContainer() && container.isRunning())
            {
                try
                {
                    container.getModule().process();
                }
                catch (StreamBaseException e)
                {
                    LOGGER.debug("Tuple dropped: {}", e.getMessage());
                }
                return;
            }
        }
    }

    private void shutdownRequest(String line, PrintWriter reply)
    {
        if (line.equals("shutdown " + liveViewUser + " " + liveViewPassword))
        {
            LOGGER.info("LiveView client requested shutdown");
            reply.println("ok");
            shutdownServer(StreamBaseNode.SHUTDOWN_EVERYTHING, 0);
        }
        else
        {
            reply.println("refused");
        }
    }

    /**
     * Each line that a client of the socket sends goes to the handler, on daemon threads.
     */
    private static void accept(ServerSocket socket, BiConsumer<String, PrintWriter> handler)
    {
        daemon(() -> {
            while (!socket.isClosed())
            {
                try
                {
                    Socket client = socket.accept();
                    daemon(() -> {
                        try (Socket c = client;
                                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                                PrintWriter out = new PrintWriter(c.getOutputStream(), true, StandardCharsets.UTF_8))
                        {
                            for (String line = in.readLine(); line != null; line = in.readLine())
                            {
                                handler.accept(line, out);
                            }
                        }
                        catch (IOException e)
                        {
                            LOGGER.debug("Client connection ended: {}", e.getMessage());
                        }
                    });
                }
                catch (IOException e)
                {
                    LOGGER.debug("Listener on port {} closed", socket.getLocalPort());
                }
            }
        });
    }

    private static void daemon(Runnable runnable)
    {
        Thread thread = new Thread(runnable, "server connection");
        thread.setDaemon(true);
        thread.start();
    }

    public void shutdownServer(int what, int timeout)
    {
        try
        {
            listener.close();
            for (ServerSocket liveViewListener : liveViewListeners)
            {
                liveViewListener.close();
            }
        }
        catch (IOException e)
        {
            LOGGER.debug("Closing listeners failed: {}", e.getMessage());
        }
        LOGGER.info("Server shut down");
        stopped.countDown();
    }

    public int getListenPort()
    {
        return listener.getLocalPort();
    }

    public StreamBaseNode getNode()
    {
        return node;
    }

    public ContainerManager getContainerManager()
    {
        return node.getContainerManager();
    }

    public long getMemoryUsageKB()
    {
        Runtime runtime = Runtime.getRuntime();
        return (runtime.totalMemory() - runtime.freeMemory()) / 1024;
    }
}
