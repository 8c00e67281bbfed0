/* Stand-in for com.simsilica.lemur.RangedValueModel (not the real library): a versioned value between a minimum and a maximum. */
package com.simsilica.lemur;

import com.simsilica.lemur.core.VersionedObject;

public interface RangedValueModel extends VersionedObject<Double> {
    void setValue( double value );

    double getValue();

    void setPercent( double percent );

    double getPercent();

    void setMaximum( double max );

    double getMaximum();

    void setMinimum( double min );

    double getMinimum();
}
