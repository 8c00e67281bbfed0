/* Stand-in for com.simsilica.lemur.DefaultRangedValueModel (not the real library): a value kept inside its range. */
package com.simsilica.lemur;

import com.simsilica.lemur.core.VersionedReference;

public class DefaultRangedValueModel implements RangedValueModel {
    private double min;
    private double max;
    private double value;
    private long version;

    public DefaultRangedValueModel( double min, double max, double value ) {
        this.min = min;
        this.max = max;
        this.value = Math.max(min, Math.min(max, value));
    }

    @Override
    public void setValue( double value ) {
        value = Math.max(min, Math.min(max, value));
        if( value != this.value ) {
            this.value = value;
            version++;
        }
    }

    @Override
    public double getValue() {
        return value;
    }

    @Override
    public void setPercent( double percent ) {
        setValue(min + (max - min) * percent);
    }

    @Override
    public double getPercent() {
        return max == min ? 0 : (value - min) / (max - min);
    }

    @Override
    public void setMaximum( double max ) {
        this.max = max;
        version++;
        setValue(value);
    }

    @Override
    public double getMaximum() {
        return max;
    }

    @Override
    public void setMinimum( double min ) {
        this.min = min;
        version++;
        setValue(value);
    }

    @Override
    public double getMinimum() {
        return min;
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public Double getObject() {
        return value;
    }

    @Override
    public VersionedReference<Double> createReference() {
        return new VersionedReference<>(this);
    }
}
