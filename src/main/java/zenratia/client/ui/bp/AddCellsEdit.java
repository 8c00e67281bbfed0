/*
 * Undoable edit that copies every nonzero cell of one CellArray onto a target, keeping a full
 * snapshot of the target for undo.
 */
package zenratia.client.ui.bp;

import com.simsilica.mblock.CellArray;

import zenratia.client.ui.edit.Edit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddCellsEdit implements Edit {
    static Logger log = LoggerFactory.getLogger(AddCellsEdit.class);

    private CellArray target;
    private String name;
    private CellArray values;
    private CellArray undo;

    public AddCellsEdit( CellArray target, String name, CellArray values ) {
        this.target = target;
        this.name = name;
        this.values = values;
    }

    @Override
    public String toDisplay() {
        return "add:" + name;
    }

    @Override
    public void doEdit() {
        // A fresh snapshot is taken on each apply, so redo after undo works; undo before any apply
        // does nothing.
        undo = target.clone();

        int xSize = target.getSizeX();
        int ySize = target.getSizeY();
        int zSize = target.getSizeZ();

        for( int i = 0; i < xSize; i++ ) {
            for( int j = 0; j < ySize; j++ ) {
                for( int k = 0; k < zSize; k++ ) {
                    // values is read at every coordinate of the target, and zero is treated as
                    // empty: a zero at (1,2,3) leaves the target's cell there unchanged.
                    int value = values.getCell(i, j, k);
                    if( value != 0 ) {
                        target.setCell(i, j, k, value);
                    }
                }
            }
        }
    }

    @Override
    public void undoEdit() {
        if( undo != null ) {
            // Restores the whole snapshot, which also discards any target changes made after this
            // edit ran.
            target.set(undo);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + toDisplay() + "]";
    }
}
