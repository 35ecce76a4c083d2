/*
 * Stand-in for the server's engine notifiers: it keeps the server and logs. The notifiers that
 * tie the server's life cycle to the engine are left out.
 */
package com.streambase.sb.runtime.dtm.notifiers;

import com.streambase.sb.sbd.StreamBaseServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NotifierManager
{
    private static final Logger LOGGER = LoggerFactory.getLogger(NotifierManager.class);

    private static volatile StreamBaseServer server;

    private NotifierManager()
    {
    }

    public static void installNotifiers(StreamBaseServer streamBaseServer)
    {
        server = streamBaseServer;
        LOGGER.debug("Notifiers installed for server on port {}", server.getListenPort());
    }

    public static void removeNotifiers()
    {
        server = null;
        LOGGER.debug("Notifiers removed");
    }
}
