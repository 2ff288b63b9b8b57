/*
 * Holds helpers that throw when a condition fails. They throw either an error-code exception, an
 * exception of a given type built by reflection, or an IllegalStateException with a joined
 * message.
 */
package com.veldevel.ocp.core.util;

import com.veldevel.ocp.core.i18n.ErrorCodes;

public class ExceptionUtils {

    public static void require(boolean condition, ErrorCodes errorCode, Object... args) {
        if (!condition) {
            throw errorCode.exception(args);
        }
    }

    /**
     * Builds the exception through its (ErrorCodes, Object...) constructor.
     */
    public static <T extends RuntimeException> T newException(Class<T> type, ErrorCodes errorCode, Object... args) {
        try {
            // Object[].class matches the varargs parameter. A type without this constructor ends
            // in an IllegalStateException that wraps the reflection error.
            return type.getConstructor(ErrorCodes.class, Object[].class).newInstance(errorCode, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void unExpected(boolean condition, String message, String reason) {
        if (!condition) {
            // For example, ("bad state", "x") gives the message "bad state, x".
            throw new IllegalStateException(message + ", " + reason);
        }
    }
}
