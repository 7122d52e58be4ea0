/*
 * Sizes a hash table up front from an expected entry count, dividing by the 0.75 load factor.
 */
package unnamed;

public final class CollectionSizes {
    /**
     * The initial capacity of a hash set that holds n entries without growing.
     */
    public static int mapCapacity(int n) {
        if (n < 3) {
            return n + 1;
        }
        if (n < 1073741824) {
            // For example, 12 gives 12/0.75+1 = 17, so 12 entries stay under the resize threshold.
            return (int) (n / 0.75f + 1.0f);
        }
        return Integer.MAX_VALUE;
    }
}
