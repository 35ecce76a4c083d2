/*
 * Stand-in for the LiveView server's PersistentStoreNotificationProvider, which the launcher only names: empty.
 */
package com.streambase.liveview.server.persistence.notifications;

public class PersistentStoreNotificationProvider
{
}
