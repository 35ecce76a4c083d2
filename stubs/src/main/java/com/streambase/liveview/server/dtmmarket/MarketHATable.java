/*
 * Stand-in for the LiveView server's MarketHATable, which the launcher only names: empty.
 */
package com.streambase.liveview.server.dtmmarket;

public class MarketHATable
{
}
