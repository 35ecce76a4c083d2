/*
 * Stand-in for the LiveView server's StorageTransactionalModel, which the launcher only names: empty.
 */
package com.streambase.liveview.server.persistence.model;

public class StorageTransactionalModel
{
}
