/* Stand-in for com.simsilica.util.LogAdapter (not the real library): routes java.util.logging to slf4j. */
package com.simsilica.util;

import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 *  Hands java.util.logging records (jME logs through it) on to slf4j.
 */
public class LogAdapter {

    public static void initialize() {
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        SLF4JBridgeHandler.install();
    }
}
