/*
 * Reflection helpers that reach a notifier's private launch steps and fields. call finds a method
 * declared on the notifier's own class that takes one Parameters, builds that Parameters from the
 * given strings, and rethrows the method's own exception so tests can assert on it directly. get
 * and set read and write a declared field of that class; inherited members are not found.
 */
package com.tibco.ep.sb.rt.launcher;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reaches a notifier's private launch steps, as its deployFragment calls them.
 */
final class NotifierMethods
{
    private NotifierMethods()
    {
    }

    /**
     * Calls a private method of the notifier's class that takes the launch parameters.
     */
    static Object call(FragmentNotifier notifier, String name, String... parameters) throws Exception
    {
        Method method = notifier.getClass().getDeclaredMethod(name, Parameters.class);
        method.setAccessible(true);
        try
        {
            return method.invoke(notifier, new Parameters(parameters));
        }
        catch (InvocationTargetException e)
        {
            // Unwraps the reflective wrapper so callers see, for example, the ComponentException
            // thrown by the step itself.
            throw (Exception) e.getCause();
        }
    }

    static Object get(FragmentNotifier notifier, String name) throws ReflectiveOperationException
    {
        Field field = notifier.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(notifier);
    }

    static void set(FragmentNotifier notifier, String name, Object value) throws ReflectiveOperationException
    {
        Field field = notifier.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(notifier, value);
    }
}
