/*
 * Stand-in for the server's StreamBaseException: a message, a cause and, for a file the server
 * could not read, that file as its location. Line and column locations are left out.
 */
package com.streambase.sb;

public class StreamBaseException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Where a failure happened: the file that could not be read.
     */
    public static final class Location
    {
        private final String file;

        Location(String file)
        {
            this.file = file;
        }

        public String toHumanReadableString()
        {
            return file;
        }

        @Override
        public String toString()
        {
            return file;
        }
    }

    private final Location location;

    public StreamBaseException(String message)
    {
        this(message, null, null);
    }

    public StreamBaseException(Throwable cause)
    {
        this(cause.getMessage(), cause, null);
    }

    public StreamBaseException(String message, Throwable cause)
    {
        this(message, cause, null);
    }

    public StreamBaseException(String message, Throwable cause, String file)
    {
        super(message, cause);
        this.location = file == null ? null : new Location(file);
    }

    public Location getLocation()
    {
        return location;
    }
}
