/*
 * Entity component carrying two independent flags for whether blocks in a claim may be removed or
 * added; it has no setters.
 */
package zenratia.es;

import com.simsilica.es.EntityComponent;

/**
 *  What the local player may do to the blocks of a claim.
 */
public class ClaimPermissions implements EntityComponent {

    private boolean removeBlock;
    private boolean addBlock;

    protected ClaimPermissions() {
    }

    /**
     * The two flags are independent, so a claim can allow adding without removing, or the reverse.
     */
    public ClaimPermissions( boolean removeBlock, boolean addBlock ) {
        this.removeBlock = removeBlock;
        this.addBlock = addBlock;
    }

    public boolean canRemoveBlock() {
        return removeBlock;
    }

    public boolean canAddBlock() {
        return addBlock;
    }

    @Override
    public String toString() {
        return "ClaimPermissions[remove=" + removeBlock + ", add=" + addBlock + "]";
    }
}
