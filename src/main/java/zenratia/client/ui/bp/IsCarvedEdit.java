/*
 * Undoable edit that sets BlueprintEditorState's carved flag; it saves and restores the flag as
 * BooleanEdit does and adds a readable toString.
 */
package zenratia.client.ui.bp;

import zenratia.client.ui.edit.Edit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IsCarvedEdit implements Edit {

    static Logger log = LoggerFactory.getLogger(IsCarvedEdit.class);

    private BlueprintEditorState state;
    private boolean carved;
    private boolean previous;

    public IsCarvedEdit( BlueprintEditorState state, boolean carved ) {
        this.state = state;
        this.carved = carved;
    }

    @Override
    public String toDisplay() {
        return "carved=" + carved;
    }

    @Override
    public void doEdit() {
        // Captured on every doEdit, so a redo after an undo records the current value again before
        // setting the new one.
        previous = state.isCarved();
        state.setCarved(carved);
    }

    @Override
    public void undoEdit() {
        state.setCarved(previous);
    }

    @Override
    public String toString() {
        // Produces strings such as IsCarvedEdit[carved=true].
        return getClass().getSimpleName() + "[" + toDisplay() + "]";
    }

}
