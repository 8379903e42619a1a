/*
 * Non-instantiable holder of static argument checks; notNull returns its argument, so it can check
 * a value inline in an assignment.
 */
package util;

/**
 * Argument checks used by the library parts.
 */
public final class Checks {

    private Checks() {
    }

    /**
     * Returns the reference, or throws NullPointerException when it is null.
     */
    public static <T> T notNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
