/*
 * Stand-in for the server's capture-field strategy: only the raw form that the launcher asks for.
 */
package com.streambase.sb;

public enum CaptureTransformStrategy
{
    RAW
}
