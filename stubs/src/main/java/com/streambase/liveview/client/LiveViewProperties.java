/*
 * Stand-in for the LiveView client's properties: only the services-only switch.
 */
package com.streambase.liveview.client;

public final class LiveViewProperties
{
    private LiveViewProperties()
    {
    }

    public static final class Server
    {
        /**
         * The system property liveview.services.only.
         */
        public static final boolean LIVEVIEW_SERVICES_ONLY = Boolean.getBoolean("liveview.services.only");

        private Server()
        {
        }
    }
}
