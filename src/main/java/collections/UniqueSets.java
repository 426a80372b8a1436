/*
 * Builds an unmodifiable HashSet from varargs. Any null element throws NullPointerException and
 * any repeated element throws IllegalArgumentException.
 */
package collections;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public abstract class UniqueSets {

    public static Set<Object> uniqueSetOf(Object... elements) {
        Set<Object> set = new HashSet<>(elements.length);
        for (Object element : elements) {
            Objects.requireNonNull(element);
            // add returns false for an element equal to an earlier one, so uniqueSetOf("x", "x")
            // throws on the second "x".
            if (!set.add(element)) {
                throw new IllegalArgumentException("duplicate element: " + element);
            }
        }
        return Collections.unmodifiableSet(set);
    }
}
