/*
 * Holds five bloom post-filter settings as public floats. It copies them into a jME BloomFilter
 * with apply() and back out with extract(). plus, minus, multiply and div work field by field and
 * each returns a fresh copy. Because of that, settings can be blended or interpolated without
 * changing either operand.
 */
package zenratia.client;

import com.google.common.base.MoreObjects;
import com.jme3.post.filters.BloomFilter;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Bloom implements Cloneable {

    static Logger log = LoggerFactory.getLogger(Bloom.class);

    /**
     * These defaults serve the no-arg constructor. Every member below touches all five fields, so
     * a new setting must be added to each member that lists them.
     */
    public float blurScale = 1.5f;
    public float exposurePower = 5.0f;
    public float exposureCutOff = 0.0f;
    public float bloomIntensity = 2.0f;
    public float downSamplingFactor = 1.0f;

    public Bloom() {
    }

    public Bloom( float blurScale, float exposurePower, float exposureCutOff,
                  float bloomIntensity, float downSamplingFactor ) {
        this.blurScale = blurScale;
        this.exposurePower = exposurePower;
        this.exposureCutOff = exposureCutOff;
        this.bloomIntensity = bloomIntensity;
        this.downSamplingFactor = downSamplingFactor;
    }

    /**
     * Overwrites this instance in place with b's values, the mutable counterpart of clone(); b
     * must not be null.
     */
    public void set( Bloom b ) {
        this.blurScale = b.blurScale;
        this.exposurePower = b.exposurePower;
        this.exposureCutOff = b.exposureCutOff;
        this.bloomIntensity = b.bloomIntensity;
        this.downSamplingFactor = b.downSamplingFactor;
    }

    @Override
    public Bloom clone() {
        try {
            return (Bloom)super.clone();
        } catch( CloneNotSupportedException e ) {
            throw new RuntimeException( "checked exceptions can be silly" );
        }
    }

    public void apply( BloomFilter bloom ) {
        bloom.setBlurScale(this.blurScale);
        bloom.setExposurePower(this.exposurePower);
        bloom.setExposureCutOff(this.exposureCutOff);
        bloom.setBloomIntensity(this.bloomIntensity);

        // Only touch the downsampling factor when it actually differs
        if( Math.abs(bloom.getDownSamplingFactor() - this.downSamplingFactor)
            > 0.001 ) {
            // Reached only past the 0.001 tolerance. With the filter at 1.0, a value of 1.0005 is
            // skipped, while 2.0 is logged and applied.
            log.info( "Changing downsampling factor to:" + this.downSamplingFactor );
            bloom.setDownSamplingFactor(this.downSamplingFactor);
        }
    }

    /**
     *  Extracts the current settings from the filter into
     *  this object.
     */
    public void extract( BloomFilter bloom ) {
        // Every value is read back unconditionally, including downSamplingFactor, unlike apply().
        this.blurScale = bloom.getBlurScale();
        this.exposurePower = bloom.getExposurePower();
        this.exposureCutOff = bloom.getExposureCutOff();
        this.bloomIntensity = bloom.getBloomIntensity();
        this.downSamplingFactor = bloom.getDownSamplingFactor();
    }

    /**
     * Each arithmetic method clones this first and returns the copy. For example,
     * a.plus(b.minus(a).multiply(0.5)) gives the midpoint, so blurScale 1.5 and 2.5 yield 2.0.
     */
    public Bloom plus( Bloom other ) {
        Bloom result = this.clone();
        result.blurScale += other.blurScale;
        result.exposurePower += other.exposurePower;
        result.exposureCutOff += other.exposureCutOff;
        result.bloomIntensity += other.bloomIntensity;
        result.downSamplingFactor += other.downSamplingFactor;
        return result;
    }

    public Bloom minus( Bloom other ) {
        Bloom result = this.clone();
        result.blurScale -= other.blurScale;
        result.exposurePower -= other.exposurePower;
        result.exposureCutOff -= other.exposureCutOff;
        result.bloomIntensity -= other.bloomIntensity;
        result.downSamplingFactor -= other.downSamplingFactor;
        return result;
    }

    public Bloom multiply( double v ) {
        Bloom result = this.clone();
        // The double factor is narrowed to float once, then applied to all five fields.
        float f = (float)v;
        result.blurScale *= f;
        result.exposurePower *= f;
        result.exposureCutOff *= f;
        result.bloomIntensity *= f;
        result.downSamplingFactor *= f;
        return result;
    }

    public Bloom div( double v ) {
        Bloom result = this.clone();
        // A zero divisor follows float rules and yields infinities or NaN instead of throwing.
        float f = (float)v;
        result.blurScale /= f;
        result.exposurePower /= f;
        result.exposureCutOff /= f;
        result.bloomIntensity /= f;
        result.downSamplingFactor /= f;
        return result;
    }

    @Override
    public int hashCode() {
        return Objects.hash(blurScale, exposurePower, exposureCutOff, bloomIntensity, downSamplingFactor);
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        // An exact class match is required, so an instance of a subclass never equals a plain
        // Bloom.
        if( o == null || o.getClass() != this.getClass() ) {
            return false;
        }
        Bloom other = (Bloom)o;
        // Floats are compared exactly, so values that differ only by rounding from the arithmetic
        // above count as unequal.
        if( other.blurScale != this.blurScale ) return false;
        if( other.exposurePower != this.exposurePower ) return false;
        if( other.exposureCutOff != this.exposureCutOff ) return false;
        if( other.bloomIntensity != this.bloomIntensity ) return false;
        if( other.downSamplingFactor != this.downSamplingFactor ) return false;
        return true;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper( this.getClass().getSimpleName() )
            .add( "blurScale", blurScale )
            .add( "exposurePower", exposurePower )
            .add( "exposureCutOff", exposureCutOff )
            .add( "bloomIntensity", bloomIntensity )
            .add( "downSamplingFactor", downSamplingFactor )
            .toString();
    }
}
