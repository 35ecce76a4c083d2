/*
 * Stand-in for the LiveView server's AlertServiceMgr, which the launcher only names: empty.
 */
package com.streambase.liveview.server.dtmmarket;

public class AlertServiceMgr
{
}
