/*
 * Stand-in for the LiveView server's LDMServer, which the launcher only names: empty.
 */
package com.streambase.liveview.server.dtmmarket;

public class LDMServer
{
}
