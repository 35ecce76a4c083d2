/*
 * Checks how Parameters parses launch arguments of the form name=value, and that an argument
 * without = fails.
 */
package com.tibco.ep.sb.rt.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ParametersTest
{
    @Test
    void parsesLaunchArguments()
    {
        // Expected: quotes around a value are dropped; only the first = splits, so the project is
        // a=b; configurations keep their order; substitutions are joined with commas, quoted or
        // not; the unknown name and the empty string are ignored; suspend=TRUE gives Boolean.TRUE.
        Parameters parameters = new Parameters(new String[] { "project=\"a=b\"", "configuration=one.conf", "substitution=\"X=1\"",
                "unknown=ignored", "configuration=two.conf", "substitution=\"Y=2\"", "substitution=Z=3", "port=10000", "suspend=TRUE", "" });

        assertEquals("a=b", parameters.getProject());
        assertEquals(List.of("one.conf", "two.conf"), parameters.getConfiguration());
        assertEquals("X=1,Y=2,Z=3", parameters.getSubstitutions());
        assertEquals(10000, parameters.getPort());
        // Unset values: the LiveView port is -1, and the container name and substitution file are
        // null.
        assertEquals(-1, parameters.getLiveViewPort());
        assertEquals(Boolean.TRUE, parameters.getSuspend());
        assertNull(parameters.getContainerName());
        assertNull(parameters.getSubstitutionFile());
    }

    @Test
    void argumentWithoutEqualsFails()
    {
        // Depending on whether assertions are enabled, the failure is an AssertionError or an
        // index out of range.
        Throwable failure = assertThrows(Throwable.class, () -> new Parameters(new String[] { "configuration" }));
        assertTrue(failure instanceof AssertionError || failure instanceof ArrayIndexOutOfBoundsException, failure.toString());
    }
}
