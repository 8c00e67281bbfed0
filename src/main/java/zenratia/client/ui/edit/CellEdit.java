/*
 * Wraps a single cell write as an undoable edit: doEdit records the cell's current value before
 * writing the new one, and undoEdit writes that recorded value back, so undo restores the right
 * value only after doEdit has run.
 */
package zenratia.client.ui.edit;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CellEdit implements Edit {
    
    static Logger log = LoggerFactory.getLogger(CellEdit.class);

    private CellData cells;
    private Vec3i loc;
    private int value;
    private int undo;    
    
    public CellEdit( CellData cells, Vec3i loc, int value ) {
        this.cells = cells;
        this.loc = loc.clone();
        this.value = value;
    }
    
    @Override
    public String toDisplay() {
        // Shows the location and the new value, joined by "=".
        return loc + "=" + value;
    }
 
    @Override
    public void doEdit() {
        undo = cells.getCell(loc.x, loc.y, loc.z);        
        cells.setCell(loc.x, loc.y, loc.z, value);    
    }

    @Override
    public void undoEdit() {
        cells.setCell(loc.x, loc.y, loc.z, undo);
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + toDisplay() + "]";
    } 
}
