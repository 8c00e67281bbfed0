package zenratia.client.ui.clothing;

import com.simsilica.mblock.CellArray;

import zenratia.client.ui.edit.Edit;
import zenratia.fabric.FabricUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Undoable swap of one fabric index for another across the builder's 32x32x32 cells; shape bits
 * are kept.
 */
public class SearchReplaceEdit implements Edit {

    static Logger log = LoggerFactory.getLogger(SearchReplaceEdit.class);

    private ClothingBuilder builder;
    private int findType;
    private int replaceType;

    public SearchReplaceEdit(ClothingBuilder builder, int findType, int replaceType) {
        this.builder = builder;
        this.findType = findType;
        this.replaceType = replaceType;
    }

    public String toDisplay() {
        return findType + "->" + replaceType;
    }

    public void doEdit() {
        doReplace(findType, replaceType);
    }

    public void undoEdit() {
        // Undo swaps back every cell of replaceType. Cells that already had that type before the
        // edit are converted too, so undo is exact only when none existed.
        doReplace(replaceType, findType);
    }

    protected void doReplace(int find, int replace) {
        CellArray cells = builder.getCells();
        boolean changed = false;
        // Bounds are fixed at 32 on each axis, so the cell array must be at least that big.
        for (int i = 0; i < 32; i++) {
            for (int j = 0; j < 32; j++) {
                for (int k = 0; k < 32; k++) {
                    int val = cells.getCell(i, j, k);
                    // Treats a zero cell as the end of its k column; any cells above a gap are
                    // never visited.
                    if (val == 0) {
                        // Nothing left in the column
                        break;
                    }
                    int type = FabricUtils.toFabric(val);
                    if (type == find) {
                        log.info("Found:" + type + "  replacing with:" + replace);
                        int shape = FabricUtils.toShape(val);
                        int newVal = FabricUtils.toCell(shape, replace);
                        cells.setCell(i, j, k, newVal);
                        changed = true;
                    }
                }
            }
        }
        if( changed ) {
            builder.invalidate();
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + toDisplay() + "]";
    }
}
