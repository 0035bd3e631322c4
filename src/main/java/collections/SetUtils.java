/*
 * Set helpers.
 */
package collections;

public final class SetUtils {
    private SetUtils() {
    }

    // A hash capacity that holds the given number of entries without a rehash at load factor 0.75.
    public static int mapCapacity(int expectedSize) {
        return expectedSize < 3 ? expectedSize + 1 : (int) (expectedSize / 0.75f + 1.0f);
    }
}
