/*
 * Stand-in for the server's running module: its name, one public dequeueable output stream that
 * each tuple passes through, and the queue at the container's parallel boundary. Operators,
 * schemas and parallel regions of their own are left out.
 */
package com.streambase.sb.runtime;

import com.streambase.sb.CaptureTransformStrategy;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class Module
{
    public enum Scope
    {
        PUBLIC
    }

    /**
     * The module's streams.
     */
    public final class MetaData
    {
        public List<StreamInfo> getStreams(boolean includeContainerStreams, CaptureTransformStrategy strategy)
        {
            return List.of(output);
        }
    }

    /**
     * A target of the parallel boundary, with the tuples waiting for it.
     */
    public final class SequencedStreamTarget
    {
        public long getQueuedCount()
        {
            return queued.get();
        }
    }

    /**
     * The parallel boundary at the container's path.
     */
    public final class StreamTargetSequencer
    {
        public String getPath()
        {
            return path;
        }

        public SequencedStreamTarget[] getTargets()
        {
            return new SequencedStreamTarget[] { new SequencedStreamTarget() };
        }
    }

    private final String name;

    private final String path;

    private final StreamInfo output = new StreamInfo(Scope.PUBLIC, true);

    private final AtomicLong queued = new AtomicLong();

    /**
     * @param name the deployed module name, may be empty.
     * @param path the container's path.
     */
    public Module(String name, String path)
    {
        this.name = name;
        this.path = path;
    }

    public String getFullyQualifiedTypeName()
    {
        return name;
    }

    public MetaData getMetaData()
    {
        return new MetaData();
    }

    public StreamTargetSequencer getParallelBoundarySequencer()
    {
        return new StreamTargetSequencer();
    }

    /**
     * Passes one tuple through the module to its output stream.
     */
    public void process()
    {
        queued.incrementAndGet();
        output.emit();
        queued.decrementAndGet();
    }
}
