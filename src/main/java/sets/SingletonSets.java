/*
 * Wraps one element in an unmodifiable set through UniqueSets, rejecting null.
 */
package sets;

import collections.UniqueSets;

import java.util.Set;

public abstract class SingletonSets {

    public static Set<Object> singletonOf(Object a) {
        return UniqueSets.uniqueSetOf(a);
    }
}
