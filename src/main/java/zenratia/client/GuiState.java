package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.collision.CollisionResults;
import com.jme3.math.Ray;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Node;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.post.DefaultSceneProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Simple state to handle additional GUI operations and
 *  home the root of a project specific GUI tree.  GUI elements that should
 *  only be on the main view should be attached to the
 *  guiRoot Node directly.  GUI elements that should only
 *  appear when this state is enabled can be managed in
 *  the state itself.
 *
 */
public class GuiState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(GuiState.class);

    private Node guiRoot = new Node("guiRoot");
    /**
     * Holds a placeholder of 1600x900 until resetScreenSize() runs on enable.
     */
    private VersionedHolder<Vector2f> guiSize = new VersionedHolder(new Vector2f(1600,900));
    private VersionedHolder<Float> standardScale = new VersionedHolder(1f);
    private ReshapeListener reshapeListener = new ReshapeListener();
    private boolean sizeInvalid;

    public GuiState() {
    }

    public VersionedReference<Float> createStandardScaleReference() {
        return standardScale.createReference(); 
    }

    public VersionedReference<Vector2f> createGuiSizeReference() {
        return guiSize.createReference(); 
    }

    public void center( Panel panel ) {
        // Preferred size is in unscaled units, so it is multiplied by the panel's scale. Panels
        // hang down from their top-left corner, so half the height is added to y. For a 1600x900
        // GUI and a 400x300 panel, the corner lands at (600, 600).
        Vector3f pref = panel.getPreferredSize().mult(panel.getLocalScale().x);
        Vector2f loc = guiSize.getObject().mult(0.5f);
        loc.addLocal(-pref.x * 0.5f, pref.y * 0.5f);
        panel.setLocalTranslation(loc.x, loc.y, panel.getLocalTranslation().z);
    }

    public Node getGuiRoot() {
        return guiRoot;
    }

    public float getStandardScale() {
        return standardScale.getObject();
    }

    public Vector2f getGuiSize() {
        return guiSize.getObject();
    }

    public void showError( String title, String error ) {

        // Only show the first line of a multi-line text block.
        if( error.indexOf("\n") > 0 ) {
            String[] lines = error.split("[\\r\\n]+");
            error = lines[0];
        }

        // Wrap long messages at 80 characters
        if( error.length() > 80 ) {
            StringBuilder sb = new StringBuilder();
            for( int pos = 0; pos < error.length(); ) {
                // Hard breaks every 80 characters, even mid-word. For example, a 200-character
                // message becomes lines of 80, 80 and 40.
                int next = Math.min(error.length(), pos + 80);
                if( sb.length() > 0 )
                    sb.append("\n");
                sb.append(error.substring(pos, next));
                pos = next;
            }
            error = sb.toString();
        }

        getState(OptionPanelState.class).show(title, error );
    }

    public int pickScreen( Vector2f pos, CollisionResults results ) {

        // Screen is at z=0 and 2d coordinates are explicit x,y
        // so we simply construct a ray that goes down from above
        // to pick the screen item we want.
        Ray ray = new Ray(new Vector3f(pos.x, pos.y, 10000f),
                          new Vector3f(0, 0, -1));         

        return guiRoot.collideWith(ray, results);
    }

    public Vector2f screenToUi( Vector2f pos ) {
        // Screen to UI
        float scale = standardScale.getObject();
        // Converts screen pixels into the 900-unit-tall GUI space. At a height of 1080 the scale
        // is 1.2, so pixel 600 maps to 500.
        return pos.divide(scale);
    }

    protected Node getGuiNode() {
        return getState(PerspectiveGuiState.class).getRawGlassRoot();
    }
 
    protected ViewPort getHudViewPort() {
        return getApplication().getGuiViewPort();
    }
 
    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        // Routes Lemur popups under guiRoot so they get the same scaling. onDisable restores the
        // raw glass root.
        GuiGlobals.getInstance().getPopupState().setGuiNode(guiRoot);
        getHudViewPort().addProcessor(reshapeListener);
        getGuiNode().attachChild(guiRoot);
        resetScreenSize();
    }

    public void update( float tpf ) {
        if( sizeInvalid ) {
            resetScreenSize();
        }
    }

    @Override
    protected void onDisable() { 
        getHudViewPort().removeProcessor(reshapeListener);
        GuiGlobals.getInstance().getPopupState().setGuiNode(getGuiNode());
        guiRoot.removeFromParent();
    }

    /**
     * The GUI is laid out for a fixed virtual height of 900, and the width follows the aspect
     * ratio. At 1920x1080 the scale is 1.2 and the GUI size is 1600x900. At 1280x720 the scale is
     * 0.8 and the size is again 1600x900.
     */
    protected void resetScreenSize() {
        log.trace("resetScreenSize()");

        // Use the main camera's size
        int width = getApplication().getCamera().getWidth();
        int height = getApplication().getCamera().getHeight();

        // Calculate the standard scaling
        float scale = height / 900f;
        float aspect = (float)width / (float)height;
        guiRoot.setLocalScale(scale, scale, 1f); 
        standardScale.updateObject(scale);
        guiSize.updateObject(new Vector2f(900f * aspect, 900f)); 
        sizeInvalid = false;
    } 

    private class ReshapeListener extends DefaultSceneProcessor { 
    
        public void reshape(ViewPort vp, int w, int h) {  
            if( log.isTraceEnabled() ) {
                log.trace("reshape(" + vp + ", " + w + ", " + h + ")");
            }           
            // Reshape only marks the size stale. The recalculation happens in the next update().
            sizeInvalid = true;
        }
    }
}
