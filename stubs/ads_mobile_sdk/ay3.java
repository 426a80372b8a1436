// Stand-in for the Next-Gen Google Mobile Ads SDK's obfuscated ads_mobile_sdk.ay3 (not served by this machine's
// registry): the property delegate behind SqueezebackAdImpl.adEventCallback: keeps the value set.
package ads_mobile_sdk;

import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

public final class ay3<T> implements ReadWriteProperty<Object, T> {
    private final qt3 owner;
    private volatile T value;

    public ay3(qt3 owner, T initial) {
        this.owner = owner;
        this.value = initial;
    }

    @Override
    public T getValue(Object thisRef, KProperty<?> property) {
        return value;
    }

    @Override
    public void setValue(Object thisRef, KProperty<?> property, T value) {
        this.value = value;
    }
}
