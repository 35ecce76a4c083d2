/*
 * Stand-in for the LiveView server's Notification, which the launcher only names: empty.
 */
package com.streambase.liveview.server.persistence.notifications;

public class Notification
{
}
