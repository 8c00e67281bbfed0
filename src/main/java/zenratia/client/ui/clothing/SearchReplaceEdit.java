package zenratia.client.ui.clothing;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;

import java.util.HashSet;
import java.util.Set;

import zenratia.client.ui.edit.Edit;
import zenratia.fabric.FabricUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Undoable swap of one fabric index for another across the builder's cells; shape bits are
 * kept.
 */
public class SearchReplaceEdit implements Edit {

    static Logger log = LoggerFactory.getLogger(SearchReplaceEdit.class);

    private ClothingBuilder builder;
    private int findType;
    private int replaceType;
    /**
     * The cells that doEdit() changed, so that undoEdit() turns back only those.
     */
    private Set<Vec3i> replaced = new HashSet<>();

    public SearchReplaceEdit(ClothingBuilder builder, int findType, int replaceType) {
        this.builder = builder;
        this.findType = findType;
        this.replaceType = replaceType;
    }

    public String toDisplay() {
        return findType + "->" + replaceType;
    }

    public void doEdit() {
        replaced.clear();
        doReplace(findType, replaceType);
    }

    public void undoEdit() {
        // Undo swaps back only the cells doEdit() changed, so cells that already had
        // replaceType before the edit keep it.
        doReplace(replaceType, findType);
    }

    protected void doReplace(int find, int replace) {
        CellArray cells = builder.getCells();
        boolean changed = false;
        for (int i = 0; i < builder.getSizeX(); i++) {
            for (int j = 0; j < builder.getSizeY(); j++) {
                for (int k = 0; k < cells.getSizeZ(); k++) {
                    int val = cells.getCell(i, j, k);
                    // Treats a zero cell as the end of its k column; any cells above a gap are
                    // never visited.
                    if (val == 0) {
                        // Nothing left in the column
                        break;
                    }
                    int type = FabricUtils.toFabric(val);
                    Vec3i loc = new Vec3i(i, j, k);
                    if (type == find && (find == findType ? replaced.add(loc) : replaced.contains(loc))) {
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
