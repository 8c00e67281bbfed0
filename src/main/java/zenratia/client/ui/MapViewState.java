/*
 * Builds a popup map panel whose square center area stacks map layers over a sand background
 * texture, with side columns that other code fills through addLeftPanel/addRightPanel. It
 * registers itself as the "Map" entry of PlayerMenuState, which enables and disables it. Mouse
 * wheel zoom changes a shared versioned world radius; that radius is pushed to every layer and
 * decides whether the near or the far terrain layer is visible. While enabled, each frame polls
 * the avatar's position to recenter every layer and its orientation to turn the player marker. The
 * panel and left/right columns exist only after initialize, so the panel methods must not be
 * called before it.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.jme3.util.SafeArrayList;
import com.simsilica.es.EntityData;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.GuiComponent;
import com.simsilica.lemur.core.GuiControl;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.view.FarTerrainState;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.net.ConnectionState;
import zenratia.client.view.AvatarState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapViewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(MapViewState.class);
 
    /**
     * Input group holding the zoom mapping, so the wheel only zooms while the map is shown:
     * onEnable activates it and onDisable deactivates it.
     */
    public static final String GROUP_MAP = "Map";   
    
    /**
     * Bound to the mouse wheel in initialize and delegated to changeZoom.
     */
    public static final FunctionId FUNC_ZOOM = new FunctionId(GROUP_MAP, "Map Zoom");
    
    /**
     * Clamp bounds for the radius in changeZoom; MAX_RADIUS is also the starting radius, so the
     * map opens fully zoomed out.
     */
    public static final double MIN_RADIUS = 512; 
    public static final double MAX_RADIUS = 7168;
 
    private EntityData ed;
    private Container mapContainer;
    private Container left;
    private Container right;
    private Label map;
    
    private MapComponent mapComponentNear;
    private MapComponent mapComponentFar;
    
    // <---TBD:  replace with real player marker
    private Node playerMarker;
 
    private VersionedReference<Vec3d> posRef;
    private VersionedReference<Quatd> orientRef;
    
    // Can make some of these configurable
    private double minRadius = MIN_RADIUS;
    private double maxRadius = MAX_RADIUS;
    /**
     * The two factors are near reciprocals: 7168 times 0.9 is 6451.2, and one step back out gives
     * about 7167.9, so in-then-out lands close to the start.
     */
    private double radiusUp = 1.1111;
    private double radiusDown = 0.9;
    
    // Actual scale/radius/zoom level of the map
    private VersionedHolder<Double> worldRadius = new VersionedHolder<Double>(MAX_RADIUS);
    
    /**
     * Iterated through getArray snapshots, so layers can be added or removed without disturbing an
     * iteration already under way. After initialize, the far and near components sit at indexes 0
     * and 1, ahead of any layer added earlier.
     */
    private SafeArrayList<MapLayer> layers = new SafeArrayList<MapLayer>(MapLayer.class);
 
    public MapViewState() {
        // Start disabled
        setEnabled(false);
    }
    
    public Container getMap() {
        return mapContainer;
    }
    
    /**
     * Before initialize the map label is null, so the layer is only queued and initialize attaches
     * it. A layer added later gets its radius and center only on the next zoom change, enable or
     * position change.
     */
    public void addLayer( MapLayer l ) {
        layers.add(l);
        if( map != null && l instanceof GuiComponent ) {
            map.getControl(GuiControl.class).addComponent((GuiComponent)l);
        }
    }
    
    public void removeLayer( MapLayer l ) {
        layers.remove(l);
        if( map != null && l instanceof GuiComponent ) {
            map.getControl(GuiControl.class).removeComponent((GuiComponent)l);
        }
    }
    
    /**
     * left and right are created in initialize, so these four methods need the state to be
     * initialized first.
     */
    public void addLeftPanel( Panel p ) {
        left.addChild(p);
    }
    
    public void removeLeftPanel( Panel p ) {
        left.removeChild(p);
    }
    
    public void addRightPanel( Panel p ) {
        right.addChild(p);
    }
    
    public void removeRightPanel( Panel p ) {
        right.removeChild(p);
    }
    
    @Override
    protected void initialize( Application app ) {
    
        this.ed = getState(ConnectionState.class, true).getEntityData();
        
        // getState with true fails rather than returning null when the state is missing, so
        // PlayerMenuState and the other required states must be attached before this one
        // initializes.
        getState(PlayerMenuState.class, true).addSubmenu("Map", this);
 
        this.mapContainer = new Container(new BorderLayout(), new ElementId("popup"));
        
        // We'll put random stuff on the left and right side.
        this.left = mapContainer.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, 
                                                                                        FillMode.None, FillMode.Even)), 
                                                        BorderLayout.Position.West);
        this.right = mapContainer.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, 
                                                                                        FillMode.None, FillMode.Even)), 
                                                        BorderLayout.Position.East);        
        
        Texture terrainFar = getState(FarTerrainState.class, true).getFarTerrainTexture();
        Texture fluidFar = getState(FarTerrainState.class, true).getFarFluidTexture();
        Texture terrainNear = getState(FarTerrainState.class, true).getNearTerrainTexture();
        Texture fluidNear = getState(FarTerrainState.class, true).getNearFluidTexture();
        
        // The label is the map surface: its size drives the marker position and its GuiControl
        // hosts the GuiComponent layers.
        this.map = mapContainer.addChild(new Label(""), BorderLayout.Position.Center);

        Texture paper = app.getAssetManager().loadTexture("Textures/sand.jpg");
        this.map.setBackground(new QuadBackgroundComponent(paper));
                 
        this.mapComponentNear = new MapComponent(app.getAssetManager(), terrainNear, fluidNear, 0.125);
        this.mapComponentFar = new MapComponent(app.getAssetManager(), terrainFar, fluidFar, 0.0625);
        
        // Inserting at 0 and 1 places far then near ahead of queued layers, so the loop below adds
        // them to the control first.
        layers.add(0, mapComponentFar);
        layers.add(1, mapComponentNear);
        
        // Attaches every GuiComponent layer, including any queued by addLayer before initialize.
        for( MapLayer l : layers ) {
            if( l instanceof GuiComponent ) {
                map.getControl(GuiControl.class).addComponent((GuiComponent)l);
            }
        }
        
        String name = getState(GameSessionState.class).getWorldName();
        left.addChild(new Label("TBD"));
        right.addChild(new Label("World:" + name));
                
        // Polled in update, and refreshed once in onEnable, to drive the marker and layer centers.
        this.posRef = getState(AvatarState.class).createPositionReference();
        this.orientRef = getState(AvatarState.class).createOrientationReference();
 
        // TBD: need a player marker.  I bet it will end up being its own component or with some other
        //      component that is also drawing stuff, like zoom scale, or blueprint.
        this.playerMarker = new Node();
        Quad quad = new Quad(64, 64);
        // A 64 by 64 quad scaled by 0.4 draws as 25.6 units; center() moves its origin to the
        // middle so rotation spins the arrow in place.
        Geometry geom = new Geometry("marker", quad);
        geom.setLocalScale(0.4f);
        Texture arrow = app.getAssetManager().loadTexture("Interface/arrow-right.png");
        geom.setMaterial(GuiGlobals.getInstance().createMaterial(arrow, false).getMaterial());
        geom.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        geom.getMaterial().setColor("Color", new ColorRGBA(0.75f, 0.1f, 0.1f, 0.75f));
        geom.center();
        playerMarker.attachChild(geom);
        // Placeholder spot until updatePlayerMarker moves it to the map center on the first
        // orientation change; z lifts it above the map surface.
        playerMarker.setLocalTranslation(100, -100, 10);
        
        map.attachChild(playerMarker);
        
        // Make the container 90% of the screen size, if possible.
        Vector2f guiSize = getState(GuiState.class).getGuiSize();
        // With scale 1 the multiplies and divides are no-ops; the map starts as a square 90% of
        // the GUI height.
        float scale = 1;
        mapContainer.setLocalScale(scale); 
        float mapSize = guiSize.y * 0.9f / scale;
        map.setPreferredSize(new Vector3f(mapSize, mapSize, 1));
        
        // Try for 90%vert and 80%horiz 
        float w = guiSize.x;
        float h = guiSize.y; 
        float maxWidth = guiSize.x * 0.8f;
        float maxHeight = guiSize.y * 0.9f;
        float minWidth = guiSize.x * 0.7f;
        float minHeight = guiSize.y * 0.9f;
        
        Vector3f pref = mapContainer.getPreferredSize();
        pref = pref.mult(scale);
        
        float xDelta = 0;
        float yDelta = 0;
        // Example on a 1280 by 720 GUI: mapSize is 648 and maxWidth 1024; if the side columns make
        // the preferred width 1100, xDelta is 76.
        if( pref.x > maxWidth ) {
            xDelta = pref.x - maxWidth;
        }
        if( pref.y > maxHeight ) {
            yDelta = pref.y - maxHeight;
        }
        
        // Only the larger overflow is removed, and from both sides of the square map: with xDelta
        // 76 it becomes 572 by 572.
        float sizeDelta = Math.max(xDelta, yDelta);
        if( sizeDelta > 0 ) {
            mapSize -= sizeDelta / scale;
            map.setPreferredSize(new Vector3f(mapSize, mapSize, 1));
        }
        
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        // Passing true makes the mapper call changeZoom with the InputState of the wheel.
        inputMapper.addDelegate(FUNC_ZOOM, this, "changeZoom", true);
        
        inputMapper.map(FUNC_ZOOM, com.simsilica.lemur.input.Axis.MOUSE_WHEEL);
        // Off until onEnable so the wheel does nothing while the map is hidden.
        inputMapper.deactivateGroup(GROUP_MAP);
    }
    
    @Override
    protected void cleanup( Application app ) {
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.removeDelegate(FUNC_ZOOM, this, "changeZoom");
    }
    
    @Override
    protected void onEnable() {
        log.info("onEnable()");
        getState(GuiState.class).center(mapContainer);
        // Pushes the panel 10 units forward after centering so it draws over other GUI elements.
        mapContainer.move(0, 0, 10);
        getState(GuiState.class).getGuiRoot().attachChild(mapContainer);
        GuiGlobals.getInstance().getInputMapper().activateGroup(GROUP_MAP);
        // Reapplies the kept radius rather than resetting it, so the zoom level survives hiding
        // and showing.
        resetZoom();
        
        // The layers are centered on the current position, moved or not.
        posRef.update();
        // update() only reacts to a new version, so this forces a refresh to center layers on the
        // current position even if it has not changed since the map was hidden.
        updateWorldCenter(posRef.get());
    } 
    
    @Override
    protected void onDisable() {
        log.info("onDisable()");
        mapContainer.removeFromParent();
        GuiGlobals.getInstance().getInputMapper().deactivateGroup(GROUP_MAP);
    }
    
    public VersionedReference<Double> getWorldRadiusRef() {
        return worldRadius.createReference();
    }
    
    /**
     * Positive shrinks the radius by 0.9 (zoom in) and Negative grows it by 1.1111 (zoom out); any
     * other state returns with nothing changed.
     */
    public void changeZoom( InputState value ) {
        double radius = worldRadius.getObject();
        switch( value ) {
            case Positive:
                radius *= radiusDown;
                break;
            case Negative:
                radius *= radiusUp; 
                break;
            default:
                return;
        }
        
        if( radius > maxRadius ) {
            radius = maxRadius;
        } else if( radius < minRadius ) {
            radius = minRadius;
        }
        
        log.info("Zoom:" + value + "  worldRadius:" + radius);
        // updateObject reports whether the value changed, so at a limit the clamped radius repeats
        // and the layers are left alone: 7168 times 1.1111 is about 7964, clamped back to 7168.
        if( worldRadius.updateObject(radius)) {
            resetZoom();
        }
    }
    
    /**
     * Sends the current radius to every layer, then shows one terrain component by setting alphas
     * to 1 and 0.
     */
    protected void resetZoom() {
        double radius = worldRadius.getObject();
        for( MapLayer l : layers.getArray() ) {
            l.setWorldRadius(radius);
        }
        
        // Switch between overlays based on zoom level
        if( radius <= 3072 ) {
            mapComponentNear.setAlpha(1);
            mapComponentFar.setAlpha(0);
        } else {
            mapComponentNear.setAlpha(0);
            mapComponentFar.setAlpha(1);
        }
    }
    
    @Override
    public void update( float tpf ) {
        // The marker is repositioned only when orientation changes, so its centering waits for the
        // first turn after the map has a size.
        if( orientRef.update() ) {
            updatePlayerMarker();
        }
        if( posRef.update() ) {
            updateWorldCenter(posRef.get());
        }
    }
    
    protected void updateWorldCenter( Vec3d pos ) {
        for( MapLayer l : layers.getArray() ) {
            l.setWorldCenter(pos);
        }
    }
    
    protected void updatePlayerMarker() {
        Vector3f size = map.getSize();
        // Size is zero before layout, so the marker stays put until then; the y size is used for
        // both axes because the map is square and GUI y runs downward.
        if( size.y > 0 ) {
            float center = size.y * 0.5f;
            playerMarker.setLocalTranslation(center, -center, 20);
        }
        
        Quatd orient = orientRef.get();
 
        // Pull our similar vector for a level view in the direction of the head
        Vec3d dir = orient.mult(Vec3d.UNIT_Z);
        
        // Angle of the facing in the XZ plane: facing +X gives dir (1,0,0) and 0 radians; facing
        // -Z gives (0,0,-1) and atan2(1,0), a quarter turn about the screen Z axis.
        double rads = Math.atan2(-(dir.z), dir.x);
        
        playerMarker.setLocalRotation(new Quaternion().fromAngles(0, 0, (float)rads));
    }
}
