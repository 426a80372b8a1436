/*
 * Declares an abstract class with no fields, methods or constructors.
 */
package org.chromium.net.impl;

public abstract class i4 {}
