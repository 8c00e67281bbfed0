/*
 * Lists the .blocks files directly inside a root folder and lets the user pick one. Files are read
 * once in the constructor; Select passes the highlighted file to the callback and removes the
 * dialog, while Cancel only removes it.
 */
package zenratia.client.ui.bp;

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
 *  A temporary quick & dirty file selector for blueprints.
 *
 */
public class BlueprintFileSelectorDialog extends Container {
    static Logger log = LoggerFactory.getLogger(BlueprintFileSelectorDialog.class);

    private File root;
    private Consumer<File> done;
    private VersionedList<File> files = new VersionedList<>();
    private ListBox<File> filesList;

    public BlueprintFileSelectorDialog( File root, Consumer<File> done ) {
        super(new ElementId("window"));

        this.root = root;
        this.done = done;

        // Loaded once before the list box is built; the list is not refreshed afterwards.
        loadFiles();

        addChild(new Label("Blueprint File Selector", getElementId().child("title")));

        filesList = addChild(new ListBox(files));

        Container buttons = addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        // CallMethodAction looks the method up by name on this object, so renaming select or
        // cancel breaks these buttons.
        buttons.addChild(new ActionButton(new CallMethodAction(this, "select")));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "cancel")));
    }

    protected void loadFiles() {
        if( !root.exists() ) {
            return;
        }

        // listFiles returns null when root is not a directory or cannot be read, which leaves the
        // list empty.
        File[] list = root.listFiles();
        if( list == null ) {
            return;
        }
        for( File f : list ) {
            if( f.isDirectory() ) {
                continue;
            }
            // Case-insensitive, so "House.BLOCKS" matches; entries keep listFiles order, unsorted.
            if( f.getName().toLowerCase().endsWith(".blocks") ) {
                files.add(f);
            }
        }
    }

    protected void select() {
        File file = filesList.getSelectedItem();
        // With nothing selected the dialog stays open and the callback is not called.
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
