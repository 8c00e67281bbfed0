package zenratia.es;

import com.simsilica.es.EntityComponent;

/**
 *  The kind of a property claim: how large an area it may cover, in square metres.
 */
public class ClaimType implements EntityComponent {

    private int maxArea;

    protected ClaimType() {
    }

    /**
     * The upper bound for ClaimArea.getArea() of claims of this kind.
     */
    public ClaimType( int maxArea ) {
        this.maxArea = maxArea;
    }

    public int getMaxArea() {
        return maxArea;
    }

    @Override
    public String toString() {
        return "ClaimType[" + maxArea + "]";
    }
}
