/*
 * Shows a window listing the .clothing files directly inside a root folder and passes the chosen
 * one to a callback. The list is filled once in the constructor, before the list box is built over
 * the same VersionedList. Select hands the highlighted file to the callback and closes the window,
 * and Cancel closes it without calling back.
 */
package zenratia.client.ui.clothing;

import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.style.ElementId;

import java.io.File;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Presents the user with a file selector dialog
 *  for picking a clothing file to load.
 */
public class ClothingFileSelectorDialog extends Container {

    static Logger log = LoggerFactory.getLogger(ClothingFileSelectorDialog.class);

    private File root;
    private Consumer<File> done;

    private VersionedList<File> files = new VersionedList<>();
    private ListBox<File> filesList;

    public ClothingFileSelectorDialog( File root, Consumer<File> done ) {
        super(new ElementId("window"));

        this.root = root;
        this.done = done;

        loadFiles();

        addChild(new Label("Clothing File Selector", getElementId().child("title")));
        this.filesList = addChild(new ListBox<>(files));

        Container buttons = addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "select")));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "cancel")));
    }

    /**
     * The list is filled only once, so files added to the folder later do not appear. A missing
     * root leaves the list empty. Subfolders are skipped, and the suffix check ignores case, so
     * Coat.CLOTHING is listed.
     */
    protected void loadFiles() {
        if( !root.exists() ) {
            return;
        }
        for( var f : root.listFiles() ) {
            if( f.isDirectory() ) {
                continue;
            }
            if( !f.getName().toLowerCase().endsWith(".clothing") ) {
                continue;
            }
            files.add(f);
        }
    }

    /**
     * With nothing selected this does nothing and the window stays open. Otherwise the callback
     * runs before the window detaches itself.
     */
    protected void select() {
        File file = filesList.getSelectedItem();
        if( file == null ) {
            return;
        }
        done.accept(file);
        removeFromParent();
    }

    protected void cancel() {
        removeFromParent();
    }
}
