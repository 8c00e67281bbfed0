package zenratia.client.ui.edit;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies edits and keeps the most recent ones for undo and redo. Adding an edit applies it and
 * drops anything that could have been redone; only the newest maxEdits edits can be undone.
 */
public class EditHistory implements Consumer<Edit> {

    static Logger log = LoggerFactory.getLogger(EditHistory.class);

    private final int maxEdits;
    private final Deque<Edit> undoStack = new ArrayDeque<>();
    private final Deque<Edit> redoStack = new ArrayDeque<>();

    public EditHistory( int maxEdits ) {
        this.maxEdits = maxEdits;
    }

    /**
     * Applies the edit and records it as the newest one.
     */
    public void addEdit( Edit edit ) {
        log.debug("addEdit(" + edit.toDisplay() + ")");
        edit.doEdit();
        undoStack.push(edit);
        // A new edit makes any undone edits unreachable, so they are dropped rather than left for
        // redo.
        redoStack.clear();
        // push() adds at the front, so removeLast() drops the oldest edits. A maxEdits of zero or
        // less keeps nothing, and canUndo() stays false.
        while( undoStack.size() > maxEdits ) {
            undoStack.removeLast();
        }
    }

    /**
     * Same as addEdit(), so the history can be handed out as a Consumer of edits.
     */
    @Override
    public void accept( Edit edit ) {
        addEdit(edit);
    }

    public boolean canUndo() {
        return !undoStack.isEmpty();
    }

    public boolean canRedo() {
        return !redoStack.isEmpty();
    }

    /**
     * Reverts the newest edit; false if there is none.
     */
    public boolean undo() {
        if( undoStack.isEmpty() ) {
            return false;
        }
        Edit edit = undoStack.pop();
        edit.undoEdit();
        // The redo stack only receives edits popped from the undo stack, so it never holds more
        // than maxEdits.
        redoStack.push(edit);
        return true;
    }

    /**
     * Applies again the edit undone last; false if there is none.
     */
    public boolean redo() {
        if( redoStack.isEmpty() ) {
            return false;
        }
        Edit edit = redoStack.pop();
        edit.doEdit();
        undoStack.push(edit);
        return true;
    }

    public void clear() {
        undoStack.clear();
        redoStack.clear();
    }
}
