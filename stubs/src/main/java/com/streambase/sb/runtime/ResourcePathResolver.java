/*
 * Stand-in for the server's resource path resolver: resources resolve against the working
 * directory; search paths are left out.
 */
package com.streambase.sb.runtime;

public class ResourcePathResolver
{
}
