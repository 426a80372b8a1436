package inject;

import com.google.firebase.inject.Provider;

import java.util.Collections;
import java.util.Set;

/**
 * Provider that always supplies the shared empty set.
 */
public final class EmptySetProvider implements Provider<Set> {
    @Override
    public Set get() {
        // The set is immutable, so adding elements throws UnsupportedOperationException.
        return Collections.emptySet();
    }
}
