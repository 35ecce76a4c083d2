/*
 * Stand-in for the LiveView client connection: only closing it. Queries and publishing are left
 * out.
 */
package com.streambase.liveview.client;

public interface LiveViewConnection extends AutoCloseable
{
    @Override
    void close() throws LiveViewException;
}
