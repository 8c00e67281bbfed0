package zenratia.client.ui;

import com.jme3.bounding.BoundingBox;
import com.jme3.bounding.BoundingSphere;
import com.jme3.bounding.BoundingVolume;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.style.ElementId;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Small "Help" button that floats above a spatial's screen bounds and opens a text window. The
 * window opens by itself the first time a given title is attached in this process.
 */
public class HelpPopup {

    static Logger log = LoggerFactory.getLogger(HelpPopup.class);

    /**
     * Shared by all instances and never cleared. A title counts as seen for the rest of the run,
     * so two popups with the same title auto-open only once between them.
     */
    private static Set<String> visited = new HashSet<>();

    private Spatial parent;
    private Vector3f min = new Vector3f();
    private Vector3f max = new Vector3f();
    private String title;
    private String text;
    private Container window;
    private Label titleLabel;
    private Label textLabel;
    private Function<Vector3f, Vector3f> worldToUi;
    private Button activator;
    private boolean showHelp;

    public HelpPopup( Spatial parent, Function<Vector3f, Vector3f> worldToUi, String title ) {
        this.parent = parent;
        this.worldToUi = worldToUi;
        this.title = title;

        final ElementId base = new ElementId("help.popup");
        this.activator = new Button("Help", base.child("button")) {
            @Override
            public void updateLogicalState( float tpf ) {
                // Repositioning runs every logical frame so the button follows the parent as it
                // moves on screen. It happens before super so layout sees the new position.
                resetActivatorLocation();
                super.updateLogicalState(tpf);
            }
        };
        // Only sets a flag. The window is actually attached on the next activator update, in
        // resetActivatorLocation().
        activator.addClickCommands((button) -> open());

        this.window = new Container(new BorderLayout(), base.child("window"));
        this.titleLabel = window.addChild(new Label(title, base.child("title")), BorderLayout.Position.North);
        this.textLabel = window.addChild(new Label("", base.child("label")), BorderLayout.Position.Center);
        window.addChild(new ActionButton(new CallMethodAction(this, "close")), BorderLayout.Position.South);
    }

    public void attach() {
        Node gui = GuiGlobals.getInstance().getPopupState().getGuiNode();
        gui.attachChild(activator);

        // See if we've been here before
        if( visited.add(title) ) {
            showHelp = true;
        }
    }

    public void detach() {
        // Closes the window as well as removing the button. release() removes only the button and
        // leaves an open window on screen.
        close();
        activator.removeFromParent();
    }

    public void setText( String text ) {
        this.text = text;
        textLabel.setText(text);
    }

    public void setText( String... lines ) {
        // Example: setText("a", "b") stores "a\nb". With no arguments the text becomes empty.
        this.text = String.join("\n", lines);
        textLabel.setText(text);
    }

    public String getText() {
        return text;
    }

    public void release() {
        activator.removeFromParent();
    }

    public void open() {
        this.showHelp = true;
    }

    public void close() {
        window.removeFromParent();
    }

    /**
     * Refreshes min/max as the UI-space box around the parent's world bound. Returns false, and
     * leaves the previous values, for bound types other than box and sphere. With no parent, both
     * corners collapse to the UI image of the world origin.
     */
    protected boolean updateMinMax() {
        if( parent == null ) {
            min.set(worldToUi.apply(new Vector3f()));
            max.set(min);
            return true;
        }

        BoundingVolume bounds = parent.getWorldBound();
        Vector3f center = bounds.getCenter();

        boolean changed = false;
        if( bounds instanceof BoundingBox ) {
            // Lucky us, the worldToUi with y-flip means that we can just
            // directly transform the min/max of this bounding box and grab the
            // correct bounds for our use.
            BoundingBox bb = (BoundingBox)bounds;
            Vector3f v1 = worldToUi.apply(bb.getMin(null));
            Vector3f v2 = worldToUi.apply(bb.getMax(null));
            // Component-wise min/max, so the result is ordered whatever axis flips worldToUi
            // applies.
            min.set(v1).minLocal(v2);
            max.set(v1).maxLocal(v2);
            changed = true;
        } else if( bounds instanceof BoundingSphere ) {
            // I guess just assume X in world == X in ui and that y isn't
            // otherwise flipped, like the radius.
            BoundingSphere bs = (BoundingSphere)bounds;
            float radius = bs.getRadius();
            // Treats the sphere as its enclosing cube, corner at center minus radius to center
            // plus radius. Example: center (0,0,0) and radius 2 give corners (-2,-2,-2) and
            // (2,2,2) before the transform.
            Vector3f v1 = worldToUi.apply(center.subtract(radius, radius, radius));
            Vector3f v2 = worldToUi.apply(center.add(radius, radius, radius));
            min.set(v1).minLocal(v2);
            max.set(v1).maxLocal(v2);
            changed = true;
        } else {
            log.warn("Incompatible bounding volume:" + bounds);
        }

        return changed;
    }

    protected void resetActivatorLocation() {
        // The return value is ignored. On an unsupported bound the button stays at the last
        // computed position.
        updateMinMax();

        // Put the activator just above the top right corner of the bounds
        Vector3f size = activator.getSize();

        float z = 0;
        // Right edge aligned with the bounds' right edge. Raised by one button height, because
        // Lemur places an element by its top-left corner and extends it downward.
        activator.setLocalTranslation(max.x - size.x, max.y + size.y, z);

        // Consumed here so a request from open() or attach() attaches the window exactly once.
        if( showHelp ) {
            showHelp = false;
            Node gui = GuiGlobals.getInstance().getPopupState().getGuiNode();
            gui.attachChild(window);
        }

        if( window.getParent() != null ) {
            Vector2f guiSize = GuiGlobals.getInstance().getPopupState().getGuiSize();

            Vector3f pref = window.getPreferredSize();

            // Not sure why but the window will shift to the left if I don't
            // have both of these min/max.  Namely, that the right of the window
            // will stay at 'x' even while the Y is adjusted for its size.
            // There might be an offset for Lemur's shadows but for now I think
            // I just want the window to stay completely on the screen.
            float x = Math.min(guiSize.x - pref.x, max.x);
            // Top is at least the window's height so it never runs below the screen bottom, since
            // y is its top edge.
            float y = Math.max(pref.y, max.y + size.y);
            window.setLocalTranslation(x, y, z);
        }
    }
}
