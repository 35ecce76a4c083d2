/*
 * Stand-in for the LiveView server's WorkspaceSTM, which the launcher only names: empty.
 */
package com.streambase.liveview.server.persistence.model.ldm;

public class WorkspaceSTM
{
}
