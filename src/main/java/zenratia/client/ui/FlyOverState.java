/*
 * Runs a tooltip-style popup that names whatever lies under a cursor that has been still for a
 * while. Other states register hit functions that map a screen position to a name or null; the
 * state is enabled only while at least one is registered. update works as a small state machine:
 * an active popup hides once the cursor moves away, a hidden but still attached popup is detached
 * after a timeout, and otherwise a still cursor that passes the timeout triggers one hit check.
 * The first function returning a non-null name decides the text.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.input.InputManager;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.style.ElementId;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import zenratia.client.GuiState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A state that displays the name of some object closest to the given
 * screen position.
 */
public class FlyOverState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(FlyOverState.class);

    private InputManager inputManager;

    /**
     * Starts far off screen (see onEnable), so the first frame always counts as a move.
     */
    private Vector2f lastCursor = new Vector2f();
    private float stationaryTime = 0;
    /**
     * Seconds the cursor must stay still before a check, and also how long a hidden popup lingers
     * before being detached.
     */
    private float flyOverTimeout = 1;
    /**
     * Ensures at most one hit check per stationary period; it is cleared whenever the cursor
     * moves.
     */
    private boolean checked = false;

    private List<Function<Vector2f,String>> hitFunctions = new ArrayList<>();

    private Vector2f popupPos = new Vector2f();
    private Container popup;
    private Label label;
    private float scale = 1;
    private boolean active = false;
    /**
     * Counts up while the popup is hidden but still attached; it is detached once this passes
     * flyOverTimeout.
     */
    private float hideTime = 0;

    public FlyOverState() {
        setEnabled(false);
    }

    public void addHitFunction(Function<Vector2f,String> f) {
        hitFunctions.add(f);
        // Enabling follows the list size, so registering the first function starts tracking and
        // removing the last stops it.
        setEnabled(!hitFunctions.isEmpty());
    }

    public void removeHitFunction(Function<Vector2f,String> f) {
        hitFunctions.remove(f);
        setEnabled(!hitFunctions.isEmpty());
    }

    public void clear() {
        hideFlyOver();
        // Starting the hide clock at 1 instead of 0 means that, with the default timeout of 1, the
        // next update with a positive tpf passes the timeout and detaches the popup at once.
        hideTime = 1;
    }

    @Override
    protected void initialize( Application app ) {
        this.inputManager = app.getInputManager();

        ElementId base = new ElementId("flyover");
        popup = new Container(base.child("container"));
        popup.setLocalScale(scale);
        label = popup.addChild(new Label("Text", base.child("label")));
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        lastCursor.set(-100, -100);  // so that it never starts by matching
        active = false;
        stationaryTime = 0;
        checked = false;
    }

    @Override
    protected void onDisable() {
        popup.removeFromParent();
    }

    @Override
    public void update( float tpf ) {
        Vector2f pos = inputManager.getCursorPosition();
        if( active ) {
            // Moving more than 5 pixels (squared distance 25) from where the popup opened hides
            // it. The lingering popup is then detached by the timeout branch below.
            if( pos.distanceSquared(popupPos) > 25 ) {
                // We've moved enough from the popup position
                hideFlyOver();
                lastCursor.set(pos);
                checked = false;
            }
            return;
        } else if( popup.getParent() != null ) {
            // Handle a steady timeout for the snapback
            hideTime += tpf;
            if( hideTime > flyOverTimeout ) {
                popup.removeFromParent();
                lastCursor.set(pos);
                stationaryTime = 0;
            }
            return;
        }

        // Any movement at all restarts the wait; exact equality with the last position is needed
        // to count as still.
        if( pos.distanceSquared(lastCursor) > 0 ) {
            // The cursor moved, so restart the stationary timer
            lastCursor.set(pos);
            stationaryTime = 0;
            checked = false;
            return;
        }

        // Check for hit-locations
        stationaryTime += tpf;

        // Example: with timeout 1, a check happens on the first frame where the accumulated still
        // time exceeds 1 second, and not again until the cursor moves.
        if( checked || stationaryTime <= flyOverTimeout ) {
            return;
        }

        checkHit(pos);
        checked = true;
    }

    protected void showFlyOver( String text, Vector2f pos ) {
        log.info("Flyover:" + text + "  pos:" + pos);
        // Re-showing the same text while active does nothing, so the popup is not repositioned.
        if( active && Objects.equals(text, label.getText()) ) {
            // We're already there
            return;
        }
        // Adjust for GUI position
        Vector2f uiPos = getState(GuiState.class).screenToUi(pos);

        popupPos.set(pos);
        active = true;
        label.setText(text);
        Vector3f pref = popup.getPreferredSize().mult(scale);
        // Centers the popup horizontally on the cursor in UI coordinates and lifts it by 0.85 of
        // its scaled height, at z 100.
        popup.setLocalTranslation(uiPos.x - pref.x * 0.5f, uiPos.y + pref.y * 0.85f, 100);
        getState(GuiState.class).getGuiRoot().attachChild(popup);
    }

    protected void hideFlyOver() {
        // The popup stays attached until update() sees the hide timeout pass
        active = false;
        hideTime = 0;
    }

    protected void checkHit( Vector2f pos ) {
        log.info("Check hit:" + pos);
        // Functions are tried in registration order; the first non-null name wins and later ones
        // are not called.
        for( Function<Vector2f,String> f : hitFunctions ) {
            String s = f.apply(pos);
            if( s != null ) {
                showFlyOver(s, pos);
                return;
            }
        }
    }
}
