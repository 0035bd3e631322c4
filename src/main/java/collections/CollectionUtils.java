/*
 * Collection helpers.
 */
package collections;

import java.util.Collection;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    // The size of a collection, or 10 for an iterable whose size is unknown.
    public static int collectionSizeOrDefault(Iterable<?> items) {
        return items instanceof Collection ? ((Collection<?>) items).size() : 10;
    }
}
