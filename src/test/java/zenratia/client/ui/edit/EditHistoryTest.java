package zenratia.client.ui.edit;

import org.junit.jupiter.api.Test;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;

import static org.junit.jupiter.api.Assertions.*;

/**
 *  J25: cell edits made through the history are undone and redone in order, and
 *  a new edit after an undo drops the redo.
 */
public class EditHistoryTest {

    @Test
    public void undoAndRedoCellEdits() {
        CellArray cells = new CellArray(4);
        Vec3i loc = new Vec3i(1, 2, 3);
        EditHistory history = new EditHistory(50);

        history.addEdit(new CellEdit(cells, loc, 5));
        history.accept(new CellEdit(cells, loc, 7));
        assertEquals(7, cells.getCell(1, 2, 3));

        assertTrue(history.undo());
        assertEquals(5, cells.getCell(1, 2, 3));
        assertTrue(history.undo());
        assertEquals(0, cells.getCell(1, 2, 3));
        assertFalse(history.canUndo());

        assertTrue(history.redo());
        assertEquals(5, cells.getCell(1, 2, 3));

        history.addEdit(new CellEdit(cells, loc, 9));
        assertFalse(history.canRedo());
        assertTrue(history.undo());
        assertEquals(5, cells.getCell(1, 2, 3));
    }
}
