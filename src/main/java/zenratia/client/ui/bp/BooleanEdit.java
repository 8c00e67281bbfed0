/*
 * Undoable edit that sets BlueprintEditorState's carved flag and remembers the earlier value so
 * that undo can restore it.
 */
package zenratia.client.ui.bp;

import zenratia.client.ui.edit.Edit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  An undoable edit that sets the blueprint's carved flag.
 *
 */
public class BooleanEdit implements Edit {

    static Logger log = LoggerFactory.getLogger(BooleanEdit.class);

    private BlueprintEditorState state;
    private boolean carved;
    private boolean previous;

    public BooleanEdit( BlueprintEditorState state, boolean carved ) {
        this.state = state;
        this.carved = carved;
    }

    @Override
    public String toDisplay() {
        return "carved=" + carved;
    }

    @Override
    public void doEdit() {
        // Read at the time of doEdit, so undoEdit restores the flag as it stood just before that
        // call; doEdit must come first.
        previous = state.isCarved();
        state.setCarved(carved);
    }

    @Override
    public void undoEdit() {
        state.setCarved(previous);
    }
}
