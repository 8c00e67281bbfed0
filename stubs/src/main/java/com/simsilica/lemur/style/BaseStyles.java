/*
 * Stand-in for com.simsilica.lemur.style.BaseStyles (not the real library). No style script is
 * run: the name is accepted and the built-in looks of Styles are used.
 */
package com.simsilica.lemur.style;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseStyles {
    static Logger log = LoggerFactory.getLogger(BaseStyles.class);

    public static void loadStyleResources( String... resources ) {
        log.info("Using built-in styles in place of:" + String.join(", ", resources));
    }
}
