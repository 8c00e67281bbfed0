/*
 * Shows a window with a fabric selector for what to find, one for its replacement, and Replace and
 * Cancel buttons. Replace hands a SearchReplaceEdit built from both selected indices to the edit
 * history and closes the window, while Cancel only closes it.
 */
package zenratia.client.ui.clothing;

import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;

import zenratia.client.ui.edit.EditHistory;
import zenratia.fabric.FabricType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchReplaceDialog extends Container {

    static Logger log = LoggerFactory.getLogger(SearchReplaceDialog.class);

    private ClothingBuilder builder;
    private EditHistory history;

    private FabricTypeSelector searchSelector;
    private VersionedReference<FabricType> searchRef;
    private FabricTypeSelector replaceSelector;
    private VersionedReference<FabricType> replaceRef;

    public SearchReplaceDialog(ClothingBuilder builder, EditHistory history) {
        super(new ElementId("window"));

        this.builder = builder;
        this.history = history;

        addChild(new Label("Search/replace Material", getElementId().child("title")));
        addChild(new Label("Find:"));
        searchSelector = addChild(new FabricTypeSelector());
        searchRef = searchSelector.createSelectedTypeRef();
        
        addChild(new Label("Replace with:"));
        replaceSelector = addChild(new FabricTypeSelector());
        replaceRef = replaceSelector.createSelectedTypeRef();

        Container buttons = addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        // CallMethodAction looks the method up by this name, so renaming replace or cancel breaks
        // these buttons.
        buttons.addChild(new ActionButton(new CallMethodAction(this, "replace")));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "cancel")));
    }

    public void replace() {
        int find = searchSelector.getSelectedType();
        int replace = replaceSelector.getSelectedType();
        log.info("find:" + find + "  replace with:" + replace);
        // Passes fabric indices rather than FabricType objects, since the edit compares and
        // rewrites the fabric part of each cell value.
        history.accept(new SearchReplaceEdit(builder, find, replace));
        // Detaching from the parent is what closes the dialog.
        removeFromParent();
    }

    public void cancel() {
        removeFromParent();
    }
}
