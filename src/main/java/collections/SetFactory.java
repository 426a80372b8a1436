/*
 * Builds an unmodifiable two-element set through UniqueSets, rejecting nulls and duplicates.
 */
package collections;

import java.util.Set;

public abstract class SetFactory {

    public static Set<Object> setOf(Object a, Object b) {
        return UniqueSets.uniqueSetOf(a, b);
    }
}
