/*
 * Declares a second final r subclass that passes 0 to r and keeps a static INSTANCE.
 */
package com.vungle.ads.internal.embeddedbrowser;

public final class ClickPassthroughBehavior extends r {

    public static final ClickPassthroughBehavior INSTANCE = new ClickPassthroughBehavior();

    public ClickPassthroughBehavior() {
        super(0);
    }
}
