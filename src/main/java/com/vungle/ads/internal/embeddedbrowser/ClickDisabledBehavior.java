/*
 * Declares a final r subclass, constructed with 0, exposing a shared INSTANCE.
 */
package com.vungle.ads.internal.embeddedbrowser;

public final class ClickDisabledBehavior extends r {

    public static final ClickDisabledBehavior INSTANCE = new ClickDisabledBehavior();

    public ClickDisabledBehavior() {
        super(0);
    }
}
