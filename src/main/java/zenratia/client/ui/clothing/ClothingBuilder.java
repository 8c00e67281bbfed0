package zenratia.client.ui.clothing;

import com.simsilica.lemur.core.VersionedObject;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import zenratia.fabric.ClothingAccumulator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A clothing builder that also has a version so that it can be
 *  watched through a VersionedReference.  It also keeps track of changes
 *  since the last drain so that incremental updates can be performed.
 */
public class ClothingBuilder extends ClothingAccumulator implements VersionedObject<ClothingBuilder> {

    static Logger log = LoggerFactory.getLogger(ClothingBuilder.class);

    private long version;
    /**
     * Keyed by cell with z always 0, so a cell changed twice between drains is reported once and
     * only its last value is kept.
     */
    private Map<Vec3i, Integer> changes = new HashMap<>();

    public ClothingBuilder( int width, int height, int layers ) {
        super(width, height, layers);
    }

    @Override
    public void clear() {
        super.clear();
        changes.clear();
        this.version++;
    }

    /**
     * Replaces the whole grid, marking every previously occupied cell as changed so incremental
     * consumers also clear cells the new source leaves empty.
     */
    public void setCells( CellArray source ) {
        // Do some careful management of the changes map so that
        // it can keep track of changes correctly
        changes.clear();

        // Basically we invalidate the entire grid
        for( int i = 0; i < getSizeX(); i++ ) {
            for( int j = 0; j < getSizeY(); j++ ) {
                int layer = getLayer(i, j);
                if( layer > 0 ) {
                    markChanged(i, j, 0);
                }
            }
        }

        // Now we can clear and set the cells
        super.clear();
        // Cells added here go through addValue(); the version is bumped once more so that an
        // empty source is noticed too.
        super.addCells(source);
        this.version++;
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public ClothingBuilder getObject() {
        return this;
    }

    @Override
    public VersionedReference<ClothingBuilder> createReference() {
        return new VersionedReference<>(this);
    }

    public void invalidate() {
        this.version++;
    }

    @Override
    public int addValue( int x, int y, int value ) {
        int result = super.addValue(x, y, value);
        // The change only counts when the superclass reports the value as taken; any other result
        // leaves version and change set untouched.
        if( result == value ) {
            this.version++;
            markChanged(x, y, value);
        }
        return result;
    }

    @Override
    public int removeSwatch( int x, int y ) {
        int result = super.removeSwatch(x, y);
        // A zero result means nothing was removed, so no version bump and no change entry.
        if( result != 0 ) {
            this.version++;
            markChanged(x, y, 0);
        }
        return result;
    }

    protected void markChanged( int x, int y, int value ) {
        Vec3i key = new Vec3i(x, y, 0);
        changes.put(key, value);
    }

    /**
     * Returns null rather than an empty grid when nothing changed, so callers must check for null.
     * Draining empties the change set.
     */
    public boolean[][] drainChangedCells() {
        if( changes.isEmpty() ) {
            return null;
        }

        // Else convert them back into a boolean array
        boolean[][] results = new boolean[getSizeX()][getSizeY()];
        for( Vec3i v : changes.keySet() ) {
            results[v.x][v.y] = true;
        }
        changes.clear();
        return results;
    }

    /**
     * Returns a fresh copy, so the caller may keep or modify it after the internal set is cleared;
     * an empty result is the shared immutable empty set.
     */
    public Set<Vec3i> drainChanges() {
        if( changes.isEmpty() ) {
            return Collections.emptySet();
        }

        // else copy the change set into a new set
        Set<Vec3i> results = new HashSet<>(changes.keySet());
        changes.clear();
        return results;
    }
}
