/*
 * An undoable action with a display label that can be applied and reverted.
 */
package zenratia.client.ui.edit;

public interface Edit {
 
    public String toDisplay();
    public void doEdit();
    public void undoEdit();
}
