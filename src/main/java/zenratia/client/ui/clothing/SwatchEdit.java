/*
 * Records one undoable swatch change at an x,y location, where a value of -1 means remove and
 * anything else adds that value. doEdit keeps what the builder call returns, and undoEdit uses it
 * to run the opposite call, skipping the undo when that result is not positive.
 */
package zenratia.client.ui.clothing;

import com.simsilica.mathd.Vec3i;

import zenratia.client.ui.edit.Edit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Represents an edit of the clothing design swatch space,
 *  either adding a value at or removing a swatch from a single location.
 */
public class SwatchEdit implements Edit {

    static Logger log = LoggerFactory.getLogger(SwatchEdit.class);

    private ClothingBuilder builder;
    private Vec3i loc;
    private int value;
    /**
     * For a removal this holds the value re-added on undo, and for an add a positive result means
     * there is a swatch to remove.
     */
    private int undo;

    public SwatchEdit(ClothingBuilder builder, Vec3i loc) {
        // A value of -1 marks this as a removal edit.
        this(builder, loc, -1);
    }

    public SwatchEdit(ClothingBuilder builder, Vec3i loc, int value) {
        this.builder = builder;
        this.loc = loc;
        this.value = value;
    }

    public String toDisplay() {
        return loc + "=" + value;
    }

    public void doEdit() {
        if (value == -1) {
            log.info("remove:" + loc);
            undo = builder.removeSwatch(loc.x, loc.y);
        } else {
            log.info("addValue:" + loc + ", " + value);
            undo = builder.addValue(loc.x, loc.y, value);
        }
    }

    public void undoEdit() {
        if (value == -1) {
            if (undo > 0) {
                log.info("undo: addValue:" + loc + ", " + undo);
                builder.addValue(loc.x, loc.y, undo);
            } else {
                log.info("undo: skippig add no-op:" + loc + ", " + undo);
            }
        } else {
            if (undo > 0) {
                log.info("undo: remove::" + loc);
                builder.removeSwatch(loc.x, loc.y);
            } else {
                log.info("undo: skippig remove no-op:" + loc + ", " + undo);
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + toDisplay() + "]";
    }
}
