/*
 * Wraps a SparseBooleanArray of integer flags; a key counts as present where its flag is true, and
 * absent keys read as false.
 */
package unnamed;

import android.util.SparseBooleanArray;

public final class IntSet {
    public final SparseBooleanArray flags;

    public IntSet(SparseBooleanArray flags) {
        this.flags = flags;
    }
}
