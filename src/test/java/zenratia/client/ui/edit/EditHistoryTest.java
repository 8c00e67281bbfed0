/*
 * Checks EditHistory in two cases: plain CellEdits on a CellArray, and ClothingBuilder edits. The
 * first test traces one cell through add, accept, two undos, a redo, and a new edit that discards
 * the redo. The second undoes a search/replace on a 40-cell-wide builder and checks that only the
 * replaced cell reverts. It then replaces the builder's cells and checks the version bump and the
 * changed-cell flags.
 */
package zenratia.client.ui.edit;

import org.junit.jupiter.api.Test;

import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;

import zenratia.client.ui.clothing.ClothingBuilder;
import zenratia.client.ui.clothing.SearchReplaceEdit;
import zenratia.client.ui.clothing.SwatchEdit;
import zenratia.fabric.FabricUtils;

import static org.junit.jupiter.api.Assertions.*;

/**
 *  J25: cell edits made through the history are undone and redone in order, and
 *  a new edit after an undo drops the redo.  J26: swatch and search/replace edits
 *  of a design.
 */
public class EditHistoryTest {

    @Test
    public void undoAndRedoCellEdits() {
        CellArray cells = new CellArray(4);
        Vec3i loc = new Vec3i(1, 2, 3);
        EditHistory history = new EditHistory(50);

        history.addEdit(new CellEdit(cells, loc, 5));
        // Both addEdit and accept apply the edit at once. Each CellEdit remembers the value it
        // overwrote, so the cell goes 0, 5, 7 forward and 7, 5, 0 on undo.
        history.accept(new CellEdit(cells, loc, 7));
        assertEquals(7, cells.getCell(1, 2, 3));

        assertTrue(history.undo());
        assertEquals(5, cells.getCell(1, 2, 3));
        assertTrue(history.undo());
        assertEquals(0, cells.getCell(1, 2, 3));
        assertFalse(history.canUndo());

        assertTrue(history.redo());
        assertEquals(5, cells.getCell(1, 2, 3));

        // After the redo the cell holds 5 and the 7-edit is on the redo side. Adding the 9-edit
        // drops it, and one undo returns the cell to 5.
        history.addEdit(new CellEdit(cells, loc, 9));
        assertFalse(history.canRedo());
        assertTrue(history.undo());
        assertEquals(5, cells.getCell(1, 2, 3));
    }

    /** On a design wider than 32 cells, as a loaded design replaces it. */
    @Test
    public void searchReplaceUndoneThenDesignReplaced() {
        ClothingBuilder builder = new ClothingBuilder(40, 40, 4);
        VersionedReference<ClothingBuilder> ref = builder.createReference();
        EditHistory history = new EditHistory(50);
        history.addEdit(new SwatchEdit(builder, new Vec3i(35, 1, 0), FabricUtils.toCell(0, 1)));
        history.addEdit(new SwatchEdit(builder, new Vec3i(2, 1, 0), FabricUtils.toCell(0, 2)));
        // Replacing fabric 1 with 2 changes only the cell at x 35. The cell at x 2 already holds
        // fabric 2, so after the undo it must still read 2.
        history.addEdit(new SearchReplaceEdit(builder, 1, 2));
        assertEquals(2, FabricUtils.toFabric(builder.getCells().getCell(35, 1, 0)));
        assertTrue(history.undo());
        assertEquals(1, FabricUtils.toFabric(builder.getCells().getCell(35, 1, 0)));
        assertEquals(2, FabricUtils.toFabric(builder.getCells().getCell(2, 1, 0)));

        // Updating the reference and draining changes first clears earlier edits. The checks below
        // then see only what setCells causes.
        ref.update();
        builder.drainChanges();
        builder.setCells(new CellArray(40, 40, 4));
        assertTrue(ref.update());
        // The changed-cell flags are indexed by x, then y, and must reach column 35, past the
        // first 32.
        assertTrue(builder.drainChangedCells()[35][1]);
    }
}
