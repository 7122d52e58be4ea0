/*
 * Provides a check that throws IllegalStateException when its condition is false, and an equality
 * test that accepts null, where two nulls are equal.
 */
package unnamed;

public final class Preconditions {
    public static void check(boolean value) {
        if (!value) {
            throw new IllegalStateException("Check failed.");
        }
    }

    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
