/* Stand-in for com.simsilica.crig.es.MixConfig (not the real library): a named animation blend. */
package com.simsilica.crig.es;

import java.io.Serializable;

/**
 *  A blend whose weight is driven by a mix value.
 */
public class MixConfig implements Serializable {

    private String blendName;

    protected MixConfig() {
    }

    public MixConfig( String blendName ) {
        this.blendName = blendName;
    }

    public String getBlendName() {
        return blendName;
    }
}
