package com.veldevel.ocp.core.util;

public class ExceptionUtils {

    /**
     * A new instance made by the exception's no-argument constructor, for the caller to throw.
     */
    public static <T extends RuntimeException> T newException(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible no-argument constructor surfaces as IllegalStateException
            // wrapping the cause.
            throw new IllegalStateException(e);
        }
    }
}
