/* Stand-in for com.simsilica.ext.mphys.Mass (not the real library): the mass of an object. */
package com.simsilica.ext.mphys;

import com.simsilica.es.EntityComponent;

/**
 *  The mass of an object.
 */
public class Mass implements EntityComponent {

    private double mass;

    protected Mass() {
    }

    public Mass( double mass ) {
        this.mass = mass;
    }
}
