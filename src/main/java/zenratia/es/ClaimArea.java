/*
 * Entity component holding a claim's placed footprint as whole-metre sizes on the X and Z axes,
 * with its area derived from them.
 */
package zenratia.es;

import com.simsilica.es.EntityComponent;

/**
 *  The placed area of a property claim, in metres.
 */
public class ClaimArea implements EntityComponent {

    private int sizeX;
    private int sizeZ;

    protected ClaimArea() {
    }

    public ClaimArea( int sizeX, int sizeZ ) {
        this.sizeX = sizeX;
        this.sizeZ = sizeZ;
    }

    public int getSizeX() {
        return sizeX;
    }

    public int getSizeZ() {
        return sizeZ;
    }

    /**
     * The area is computed on each call, e.g. 10 x 20 gives 200; int multiplication wraps if the
     * product exceeds the int range.
     */
    public int getArea() {
        return sizeX * sizeZ;
    }

    @Override
    public String toString() {
        return "ClaimArea[" + sizeX + " x " + sizeZ + "]";
    }
}
