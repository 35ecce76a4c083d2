/*
 * Stand-in for the LiveView server's AlertSTM, which the launcher only names: empty.
 */
package com.streambase.liveview.server.persistence.model.ldm;

public class AlertSTM
{
}
