/*
 * Declares an abstract AutoCloseable type that adds no members, so concrete subclasses must supply
 * close.
 */
package org.chromium.net.impl;

abstract class a_2 implements AutoCloseable {}
