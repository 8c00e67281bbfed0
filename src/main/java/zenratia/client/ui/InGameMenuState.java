/*
 * The in-game pause menu, with resume, leave-world, settings and exit actions, which also builds a
 * debug panel that it places inside the settings screen. During initialize, each debug option
 * first reads its startup value from ZenratiaConfig and pushes it into the owning app state. A
 * PropertyPanel editor is then bound to that state's property, so the control opens showing the
 * configured value. Terrain level is handled separately: it switches the near and far terrain
 * states on or off and sets the fog and clip distances to match. The panel's container polls
 * versioned triangle counts on every logical update and rewrites a count label only when its value
 * has changed.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.props.PropertyPanel;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mworld.view.FarTerrainState;
import com.simsilica.mworld.view.FogSettings;
import com.simsilica.mworld.view.PointCloudState;
import com.simsilica.mworld.view.TerrainState;
import com.simsilica.mworld.view.TreeState;
import com.simsilica.state.BlackboardState;
import com.simsilica.state.CameraState;

import zenratia.GameConstants;
import zenratia.client.GameSessionState;
import zenratia.client.GameSettingsState;
import zenratia.client.GuiState;
import zenratia.client.ZenratiaConfig;
import zenratia.client.view.EnvironmentState;
import zenratia.client.view.HudStatsState;
import zenratia.client.view.WorldViewState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The menu window shows and hides with the enabled flag, but the debug panel lives in
 * GameSettingsState's panel from initialize until cleanup.
 */
public class InGameMenuState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(InGameMenuState.class);
    
    private Container window;
    private Container inGameDebug;
    private Label farTerrainTriangleCountLabel;
    private VersionedReference<Integer> farTerrainTriangleCount;
    private Label farFluidTriangleCountLabel;
    private VersionedReference<Integer> farFluidTriangleCount;
    private Label nearTriangleCountLabel;
    private VersionedReference<Integer> nearTriangleCount;
    /**
     * The default of 2 matches the default branch of resetTerrainLevel. Because setTerrainLevel
     * returns early on an equal value, a startup setting of 2 leaves the terrain states untouched.
     */
    private int terrainLevel = 2;
    
    public InGameMenuState() {
        setEnabled(false);
    }
    
    public void toggleEnabled() {
        setEnabled(!isEnabled());
    }
    
    protected void resume() {
        getState(GameSessionState.class).trigger("returnToGame");
    }
    
    protected void leaveWorld() {
        log.info("Leave world...");
        getState(GameSessionState.class).exit();
    }

    protected void settings() {
        // Disabling first removes this popup, so only the settings menu is on screen after the
        // trigger.
        setEnabled(false);
        getState(GameSessionState.class).trigger("openSettingsMenu");
    }
    
    protected void exit() {
        log.info("Exit.");
        // Ends the session before stopping the application, so the session's exit runs while the
        // app is still running.
        getState(GameSessionState.class).exit();
        getApplication().stop();
    }
    
    @Override
    protected void initialize(Application app) {
        window = new Container(new ElementId("popup"));
                
        window.addChild(new Label("Game Menu", new ElementId("window.title")));
        Container menu = window.addChild(new Container());
        menu.addChild(new ActionButton(new CallMethodAction(this, "resume")));
        menu.addChild(new ActionButton(new CallMethodAction(this, "leaveWorld")));
        menu.addChild(new ActionButton(new CallMethodAction(this, "settings")));
        menu.addChild(new ActionButton(new CallMethodAction("Exit Game", this, "exit")));
        
        // In-game debug panel, added to the settings debug panel below
        inGameDebug = new Container(new SpringGridLayout(Axis.X, Axis.Y)) {
            @Override
            public void updateLogicalState(float tpf) {
                // Calls super before updateCounts so the container's own update finishes first.
                // The counts are refreshed only while this panel is part of the updated scene.
                super.updateLogicalState(tpf);
                updateCounts();
            }
        };        
        
        ZenratiaConfig config = ZenratiaConfig.getInstance();
        
        Container column = inGameDebug.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Last, FillMode.Even)));
        column.setInsets(new Insets3f(0, 5, 0, 5));
        PropertyPanel general = column.addChild(new PropertyPanel(null));
        // The true flag makes getState fail when the state is missing rather than returning null.
        // The startup value is applied before the checkbox binds "enabled", so the checkbox starts
        // out matching it.
        getState(HudStatsState.class, true).setEnabled(config.getStartupSetting("HudStatsState.enabled", true));
        general.addBooleanProperty("Show Debug HUD", getState(HudStatsState.class, true), "enabled");
        general.addBooleanProperty("Shader Debug/Test Mode", getState(WorldViewState.class, true), "debugTestEnabled");
        
        column.addChild(new Label("Blocks:"));
        PropertyPanel blockDebug = column.addChild(new PropertyPanel(null));
        blockDebug.addBooleanProperty("Enabled", getState(WorldViewState.class, true), "enabled");
        // The view radius can go from 1 to 7 in steps of 1. Level 0 of resetTerrainLevel scales
        // its distances from this value.
        blockDebug.addIntProperty("Clip", getState(WorldViewState.class, true), "viewRadius", 1, 7, 1);
        getState(WorldViewState.class, true).setSmoothLighting(config.getStartupSetting("WorldViewState.smoothLighting", true));
        blockDebug.addBooleanProperty("Smooth Lighting", getState(WorldViewState.class, true), "smoothLighting");
        getState(WorldViewState.class, true).setShowFlora(config.getStartupSetting("WorldViewState.showFlora", true));
        blockDebug.addBooleanProperty("Flora Enabled", getState(WorldViewState.class, true), "showFlora");
        getState(WorldViewState.class, true).setShowGrid(config.getStartupSetting("WorldViewState.showGrid", false));
        blockDebug.addBooleanProperty("Show Grid", getState(WorldViewState.class, true), "showGrid");
        blockDebug.addBooleanProperty("View Mask Debug", getState(WorldViewState.class, true), "maskDebug");
        
        column.addChild(new Label("Level of Detail:"));
        PropertyPanel lodDebug = column.addChild(new PropertyPanel(null));
        getState(TreeState.class, true).setEnabled(config.getStartupSetting("TreeState.enabled", true));
        lodDebug.addBooleanProperty("Far Trees", getState(TreeState.class, true), "enabled");
        getState(PointCloudState.class, true).setEnabled(config.getStartupSetting("PointCloudState.enabled", true));
        lodDebug.addBooleanProperty("Far Structures", getState(PointCloudState.class, true), "enabled");
        // The config returns a double for this setting, so it goes through setTerrainLevel2, which
        // truncates it. The editor below then uses the int getter and setter through the
        // "terrainLevel" property, limited to 0 to 2.
        setTerrainLevel2(config.getStartupSetting("DebugSettings.terrainLevel", 2.0));
        lodDebug.addIntProperty("Terrain Level", this, "terrainLevel", 0, 2, 1);
 
        column.addChild(new Label("Sky:"));
        PropertyPanel skyDebug = column.addChild(new PropertyPanel(null));
        getState(EnvironmentState.class, true).setEnabled(config.getStartupSetting("EnvironmentState.enabled", true));
        skyDebug.addBooleanProperty("Enabled", getState(EnvironmentState.class, true), "enabled");
        getState(EnvironmentState.class, true).setStarsEnabled(config.getStartupSetting("EnvironmentState.starsEnabled", true));
        skyDebug.addBooleanProperty("Show Stars", getState(EnvironmentState.class, true), "starsEnabled");

        column.addChild(new Label("Camera:"));
        PropertyPanel cameraDebug = column.addChild(new PropertyPanel(null));
        // Casting the default to double picks the double form of getStartupSetting. The result is
        // narrowed to float for the camera.
        double fov = config.getStartupSetting("Camera.fov", (double)GameConstants.DEFAULT_FOV);
        getState(CameraState.class, true).setFieldOfView((float)fov);
        cameraDebug.addFloatProperty("FoV", getState(CameraState.class), "fieldOfView", 15, 180, 5);
        column.addChild(new Label(""));
                
        TerrainState nearTerrain = getState(TerrainState.class);
        FarTerrainState farTerrain = getState(FarTerrainState.class);
                
        // Sneak in the triangle counts too
        farTerrainTriangleCount = farTerrain.getTerrainTriangleCount();
        farFluidTriangleCount = farTerrain.getFluidTriangleCount();
        // The labels below show these references' values at build time. After that, updateCounts
        // rewrites them only when a reference reports a change.
        nearTriangleCount = nearTerrain.getTriangleCount();
                
        column = inGameDebug.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Last, FillMode.Even)));
        column.setInsets(new Insets3f(0, 5, 0, 5));                
                
        column.addChild(new Label("Mid Terrain:"));
        PropertyPanel nearDebug = column.addChild(new PropertyPanel(null));
        nearDebug.addBooleanProperty("Wire Frame", nearTerrain, "wireframe");
        nearDebug.addIntProperty("Radials", nearTerrain, "radials", 90, 1440, 90);
        nearDebug.addDoubleProperty("Ring Min. Step", nearTerrain, "minStep", 0.1, 5, 0.1);
        nearDebug.addDoubleProperty("Ring Growth", nearTerrain, "growth", 0.1, 5, 0.1);
        nearDebug.addFloatProperty("Horz. Limit", nearTerrain, "horizontalLimit", 0, 1, 0.001f);
        nearDebug.addFloatProperty("Vert. Limit", nearTerrain, "verticalLimit", 0, 1, 0.001f);                
        nearDebug.getContainer().addChild(new Label("Mesh:"));
        // Column index 1 keeps the count on the same row as its "Mesh:" caption. The "%,d" format
        // groups digits, so 1234567 is shown as "1,234,567 tris".
        nearTriangleCountLabel = nearDebug.getContainer().addChild(new Label(String.format("%,d tris", nearTriangleCount.get())), 1);
                
        column.addChild(new Label("Far Terrain:"));
        PropertyPanel farDebug = column.addChild(new PropertyPanel(null));
        farDebug.addBooleanProperty("Wire Frame", farTerrain, "wireframe");
        farDebug.addIntProperty("Radials", farTerrain, "radials", 90, 1440, 90);
        farDebug.addDoubleProperty("Ring Min. Step", farTerrain, "minStep", 0.1, 5, 0.1);
        farDebug.addDoubleProperty("Ring Growth", farTerrain, "growth", 0.1, 5, 0.1);
        farDebug.addFloatProperty("Horz. Limit", farTerrain, "horizontalLimit", 0, 1, 0.001f);
        farDebug.addFloatProperty("Vert. Limit", farTerrain, "verticalLimit", 0, 1, 0.001f);
        farDebug.getContainer().addChild(new Label("Terrain mesh:"));
        farTerrainTriangleCountLabel = farDebug.getContainer().addChild(new Label(String.format("%,d tris", farTerrainTriangleCount.get())), 1);
        farDebug.getContainer().addChild(new Label("Fluid mesh:"));
        farFluidTriangleCountLabel = farDebug.getContainer().addChild(new Label(String.format("%,d tris", farFluidTriangleCount.get())), 1);
 
        column.addChild(new Label(""));
        // Putting the panel in the settings screen's debug panel means it shows up in that menu,
        // not in this state's window.
        getState(GameSettingsState.class).getDebugPanel().addChild(inGameDebug);
       
    }

    public void setTerrainLevel2( double terrainLevel ) {
        // The value is truncated, not rounded, so 1.9 becomes level 1.
        setTerrainLevel((int)terrainLevel);
    }

    public void setTerrainLevel( int terrainLevel ) {
        // Returning early on an unchanged level skips resetTerrainLevel, so the distances are only
        // reapplied when the level really changes.
        if( this.terrainLevel == terrainLevel ) {
            return;
        }
        this.terrainLevel = terrainLevel;
        resetTerrainLevel();
    }

    public int getTerrainLevel() {
        return terrainLevel;
    }

    protected void resetTerrainLevel() {
        // Level 0 turns off both terrain states and ties fog and clip distances to the block view
        // radius; for example, a radius of 4 gives 4 * 32 = 128. Level 1 keeps only near terrain
        // at 32 * 16 = 512. Any other value, including out-of-range ones from config, takes the
        // default branch: both terrains on and 32 * 96 = 3072.
        FogSettings fogSettings = getState(BlackboardState.class).get(FogSettings.class);
        switch( terrainLevel ) {
            case 0:
                getState(FarTerrainState.class).setEnabled(false);
                getState(TerrainState.class).setEnabled(false);
                fogSettings.setFogDistance( getState(WorldViewState.class, true).getViewRadius() * 32 );
                getState(PointCloudState.class).setClipDistance( getState(WorldViewState.class, true).getViewRadius() * 32 );
                getState(TreeState.class).setClipDistance( getState(WorldViewState.class, true).getViewRadius() * 32 );
                break;
            case 1:
                getState(FarTerrainState.class).setEnabled(false);
                getState(TerrainState.class).setEnabled(true);
                fogSettings.setFogDistance(32 * 16);
                getState(PointCloudState.class).setClipDistance(32 * 16);
                getState(TreeState.class).setClipDistance(32 * 16);
                break;
            default:
                getState(TerrainState.class).setEnabled(true);
                getState(FarTerrainState.class).setEnabled(true);
                fogSettings.setFogDistance(32 * 96);
                getState(PointCloudState.class).setClipDistance(32 * 96);
                getState(TreeState.class).setClipDistance(32 * 96);
                break;
        }
    }

    protected void updateCounts() {
        // update() returns true only when the reference's version has moved on since the last
        // check. Labels are therefore not reformatted on frames where nothing changed.
        if( farTerrainTriangleCount.update() ) {
            farTerrainTriangleCountLabel.setText(String.format("%,d tris", farTerrainTriangleCount.get()));
        }
        if( farFluidTriangleCount.update() ) {
            farFluidTriangleCountLabel.setText(String.format("%,d tris", farFluidTriangleCount.get()));
        }
        if( nearTriangleCount.update() ) {
            nearTriangleCountLabel.setText(String.format("%,d tris", nearTriangleCount.get()));
        }
    }

    @Override
    protected void cleanup(Application app) {
        // Takes the panel back out of the settings debug panel that initialize added it to, so it
        // does not outlive this state.
        getState(GameSettingsState.class).getDebugPanel().removeChild(inGameDebug);
    }

    @Override
    protected void onEnable() {
        // As with the help popup, centering and showing are queued to run after onEnable returns,
        // and the popup is shown modally over a 0.75 alpha black backdrop.
        getApplication().enqueue(() -> {
            getState(GuiState.class).center(window);
            GuiGlobals.getInstance().getPopupState().showModalPopup(window, new ColorRGBA(0, 0, 0, 0.75f));
        });
    }

    @Override
    public void update(float tpf) {
    }

    @Override
    protected void onDisable() {
        // Removing the window is what closes the modal popup. The settings action relies on this
        // when it disables the state before opening the settings menu.
        window.removeFromParent();
    }    
    
}
