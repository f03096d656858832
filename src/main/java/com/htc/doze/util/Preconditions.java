/*
 * Throws an IllegalStateException with no message when the expression is false.
 */
package com.htc.doze.util;

public final class Preconditions {

    private Preconditions() {}

    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }
}
