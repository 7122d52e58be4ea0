/*
 * A single stateless empty set: it iterates nothing and reports size zero, and the add inherited
 * from AbstractCollection throws UnsupportedOperationException.
 */
package unnamed;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;

/**
 * The one empty, unmodifiable signer set. AbstractSet makes it equal to any other empty set.
 */
public final class EmptySignatures extends AbstractSet {
    /**
     * The private constructor makes this the only instance.
     */
    public static final EmptySignatures INSTANCE = new EmptySignatures();

    private EmptySignatures() {
    }

    @Override
    public Iterator iterator() {
        return Collections.emptyIterator();
    }

    @Override
    public int size() {
        return 0;
    }
}
