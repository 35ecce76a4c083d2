/*
 * Stand-in for the LiveView server's ResourceUtilityLock, which the launcher only names: empty.
 */
package com.streambase.liveview.server.util;

public class ResourceUtilityLock
{
}
