/*
 * Declares an abstract subclass of Proxy.HttpConnectCallback.Request that adds no members.
 */
package org.chromium.net.impl;

import org.chromium.net.Proxy;

abstract class g_2 extends Proxy.HttpConnectCallback.Request {}
