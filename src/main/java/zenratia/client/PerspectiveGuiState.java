package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.light.AmbientLight;
import com.jme3.light.DirectionalLight;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Ray;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.renderer.queue.GeometryComparator;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.LayerComparator;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.event.BasePickState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Implements "perspective scene GUI" features
 *  by maintaining a root node separate from
 *  guiNode with an additional "zero plane" and a scene
 *  viewport.
 *
 */
public class PerspectiveGuiState extends BaseAppState {
 
    static Logger log = LoggerFactory.getLogger(PerspectiveGuiState.class);   

    /**
     * Written in onEnable and read nowhere else.
     */
    private Node previousGuiNode; // debug

    private Camera guiCam;
    /**
     * Passed to setFrustumPerspective as the vertical field of view in degrees.
     */
    private float fov = 45; // full angle of vertical FOV
    private float nearPlane = 1;
    private float farPlane = 2000;    
    private ViewPort viewport;
    private ViewPort guiViewPort;
    private Node root = new Node("Perspective GUI root");
    
    private DirectionalLight light;
    private AmbientLight ambient;
    
    private VersionedReference<Float> standardScaleRef;
    private float neutralPlane;
    
    // Setting this to true will keep the camera in 'centered'
    // world coordinates.  This lets rotations work close to the
    // way they should with the ortho camera.
    private boolean worldSpaceNeutral = true;
    
    private Node perspectiveRoot = new Node("Zero Plane");
   
    private Node glassRoot = new Node("Glass Plane");
    
    public LayerComparator debugComparator;
   
    public PerspectiveGuiState() {
    }

    public PerspectiveGuiState( String name ) {
        super(name);
    }
    
    public Node getRoot() {
        return perspectiveRoot;
    }
    
    /**
     *  Returns the root of the flat "glass" layer that is rendered
     *  in its own viewport in the GUI bucket, separate from the
     *  perspective zero plane.
     */ 
    public Node getRawGlassRoot() {
        return glassRoot;
    }
    
    public Camera getGuiCamera() {
        return guiCam;
    }
    
    public Vector2f getGuiSize() {
        return getState(GuiState.class).getGuiSize();
    }
    
    public DirectionalLight getGuiSun() {
        return light;
    }
    
    public AmbientLight getGuiAmbient() {
        return ambient;
    }
    
    public Vector3f getGuiLocation( Vector3f world ) {
        return perspectiveRoot.worldToLocal(world, null);
    }
    
    public Ray getPerspectiveRay( Vector2f pos ) {
    
        // Unprojects at depths 0 and 1, the near and far planes, to get the pick ray through the
        // pixel.
        Vector3f clickNear = guiCam.getWorldCoordinates(pos, 0);
        Vector3f clickFar  = guiCam.getWorldCoordinates(pos, 1);                    
        Vector3f clickDir  = clickFar.subtractLocal( clickNear ).normalizeLocal();
        
        // Returns null when the direction could not be normalized, as when the two points match.
        if( clickDir.isUnitVector() ) {
            return new Ray( clickNear, clickDir );
        }
        return null;
    }
    
    public Spatial createVignette() {
        // Test out some backgrounds
        Texture blur = getApplication().getAssetManager().loadTexture("Interface/radial-blur128.png");
        
        int backgroundWidth = 3000;
        int backgroundHeight = 2000;
        
        Quad big = new Quad(backgroundWidth, backgroundHeight);
        Geometry geom = new Geometry("background", big);
        Material mat = GuiGlobals.getInstance().createMaterial(blur, false).getMaterial();
        // Alpha is over 1 on purpose to darken the blurred texture more.
        mat.setColor("Color", new ColorRGBA(0, 0, 0, 1.5f));
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        geom.setMaterial(mat);
        geom.setQueueBucket(RenderQueue.Bucket.Transparent);
        Vector2f offset = getGuiSize().mult(0.5f);
        // Centres the quad on the screen and puts it 500 units behind the zero plane.
        geom.setLocalTranslation(offset.x - backgroundWidth / 2, offset.y - backgroundHeight / 2, -500);
        return geom;
    }
    
    /**
     * Must run after guiCam is sized and standardScaleRef is set; the z it finds sets
     * neutralPlane, which initialize uses to place the roots.
     */
    protected void resetProjection() {    
        // Reset the projection params and the z
        float aspect = (float)guiCam.getWidth() / guiCam.getHeight();        
        guiCam.setFrustumPerspective(fov, aspect, nearPlane, farPlane);
        
        // Reset the camera rotation
        if( !worldSpaceNeutral ) {
            guiCam.setRotation(new Quaternion().fromAngles(0, FastMath.PI, 0));
        }         
        
        // Figure out where the "zero" plane for "z" is, that is, the
        // distance at which one unit maps to one pixel:
        //  z = m11 * height / 2
        //
        // Scale the actual z to what is 'standard' as settings could
        // have messed with the lemur-standard-scale.
        float m11 = guiCam.getViewProjectionMatrix().m11; 
        float standardScale = standardScaleRef.get();
        float z = m11 * (guiCam.getHeight() / standardScale) * 0.5f;
        neutralPlane = z;
        log.info("Setting z to:" + z);
        
        if( !worldSpaceNeutral ) {        
            guiCam.setLocation(new Vector3f(0, 0, z));
        }
        
        // Flip the root to counteract the camera rotation
        // ... we actually want the pixel location in x and y 
        // to match what the user expects... so we have to flip
        // only x.
        // Slide the root to map top right to zero.
        float xOffset = guiCam.getWidth() * 0.5f;
        float yOffset = guiCam.getHeight() * 0.5f;
        if( worldSpaceNeutral ) {
            // With the camera at identity, the root is turned half a turn about y and pushed out
            // to z, so GUI x and y still match screen pixels.
            guiCam.setRotation(Quaternion.IDENTITY.clone());
            
            // rotate adds to the current rotation, so calling resetProjection again would undo the
            // flip.
            root.rotate(0, FastMath.PI, 0);
            root.setLocalTranslation(xOffset, -yOffset, z);
            
        } else {
            root.setLocalTranslation(-xOffset, -yOffset, 0);
        }
    }  
    
    @Override
    protected void initialize( Application app ) {
    
        // Make it never cull...
        root.setCullHint(Spatial.CullHint.Never);                

        // Track lemur-standard-scale so the zero plane can be
        // computed relative to it.
        standardScaleRef = getState(GuiState.class, true).createStandardScaleReference();
        float standardScale = standardScaleRef.get();
        log.info("Setting standard scale to:" + standardScale);

        Camera appCam = app.getCamera();
        this.guiCam = new Camera(appCam.getWidth(), appCam.getHeight());
        
        resetProjection();
        
        // create a perspective ViewPort to display the GUI              
        viewport = app.getRenderManager().createPostView("Perspective GUI ViewPort", guiCam);        
        viewport.setEnabled(isEnabled());
        // Clears depth and stencil but not colour, so this GUI draws over the scene already
        // rendered.
        viewport.setClearFlags(false, true, true);
        viewport.attachScene(root);
        
        // A second camera for the glass plane; it shadows the field, so the glass viewport keeps
        // its default projection.
        Camera guiCam = new Camera(appCam.getWidth(), appCam.getHeight());
        guiViewPort = app.getRenderManager().createPostView("Glass Plane", guiCam);        
        // Clears nothing, so the glass layer draws straight over the perspective GUI.
        guiViewPort.setClearFlags(false, false, false);
        guiViewPort.attachScene(glassRoot);        
        glassRoot.setQueueBucket(RenderQueue.Bucket.Gui);
        glassRoot.setCullHint(Spatial.CullHint.Never);
        
        GuiGlobals.getInstance().setupGuiComparators(viewport);
        
        // Register both viewports as pick collision roots
        getState(BasePickState.class).addCollisionRoot(guiViewPort, "gui");
        getState(BasePickState.class).addCollisionRoot(viewport, "scene");
        
        // Sort the transparent bucket back to front along the camera
        // direction within each layer.
        RenderQueue rq = viewport.getQueue();
        // Kept in a field so dump() can report each geometry's layer.
        rq.setGeometryComparator(RenderQueue.Bucket.Transparent, debugComparator = new LayerComparator(new CenterComparator(), -1));
        
        // Keep the given color instance instead of a copy
        light = new DirectionalLight() {
                @Override
                public void setColor( ColorRGBA color ) {
                    this.color = color;
                }                
        };        
        
        if( worldSpaceNeutral ) {
            // The x sign is reversed in the world-space mode to make up for the root's half turn
            // about y.
            light.setDirection(new Vector3f(-1f, -0.5f, 1.5f).normalizeLocal());
        } else {
            light.setDirection(new Vector3f(1f, -0.5f, 1.5f).normalizeLocal());
        }
        root.addLight(light);

        ambient = new AmbientLight();
        ambient.setColor(ColorRGBA.Gray);
        root.addLight(ambient);

        float width = guiCam.getWidth();
        float height = guiCam.getHeight();
        
        // Place the zero plane a fixed distance in front of the camera
        // and scale it so that it still maps one unit to one pixel.
        float nearDist = 5;
        
        // Moving content from neutralPlane to nearDist from the camera needs a scale of
        // nearDist/neutralPlane, so one unit still covers one pixel. With neutralPlane 1304:
        // 5/1304 ≈ 0.0038.
        float nearScale = nearDist / neutralPlane;        
        log.info("nearScale:" + nearScale + "  nearDist:" + nearDist + "  neutralPlane:" + neutralPlane); 
         
        perspectiveRoot.setLocalScale(nearScale);
        perspectiveRoot.setLocalTranslation(width/2, height/2, neutralPlane - nearDist);
        // Moves the scaled plane back so its origin lines up with the screen corner at the new
        // depth.
        perspectiveRoot.move(-nearScale * width/2/standardScale, -nearScale * height/2/standardScale, 0);
        root.attachChild(perspectiveRoot);
             
        // Updated here once because these roots are not attached to the app's main scene, and
        // update() and render() take over afterwards.
        root.updateLogicalState(1);
        root.updateGeometricState();
         
        glassRoot.updateLogicalState(1);
        glassRoot.updateGeometricState();
    }
    
    protected void testIt( ListBox<String> guiList, ListBox<String> perspList ) {
        dump("", guiList, guiList.getWorldTranslation().z);
        dump("", perspList, perspList.getWorldTranslation().z);                     
    }
    protected void dump( String indent, Spatial s, float yBase ) {                
        String layer = "";
        if( s instanceof Geometry ) {
            layer = "  layer:" + debugComparator.getLayer((Geometry)s);
        }                
        log.info(indent + s + " z:" + s.getWorldTranslation().z + layer);
        if( s instanceof Node ) {
            for( Spatial child : ((Node)s).getChildren() ) {
                dump(indent + "  ", child, yBase);
            }
        }
    }
    
    @Override
    protected void cleanup( Application app ) {
    }
    
    @Override
    protected void onEnable() {
        viewport.setEnabled(true);
        guiViewPort.setEnabled(true);
        
        previousGuiNode = GuiGlobals.getInstance().getPopupState().getGuiNode();
    }

    @Override
    protected void onDisable() {
    
        viewport.setEnabled(false);
        guiViewPort.setEnabled(false);
    
        // The roots are updated by hand, so the geometric state is brought up to date before
        // rendering stops.
        root.updateGeometricState();
         
        glassRoot.updateGeometricState();
    }

    public void update( float tpf ) {
    
        root.updateLogicalState(tpf);
         
        glassRoot.updateLogicalState(tpf);
    }

    /**
     * Geometric state must be up to date before the post viewports render these separate roots.
     */
    public void render( RenderManager rm ) {
        root.updateGeometricState();
        glassRoot.updateGeometricState();
    }
    
    private void testLists( ListBox testListBox, ListBox perspList ) {
        testIt( testListBox, perspList );    
    }
 
    /**
     *  Sorts geometries back to front along the camera direction
     *  so that the nearer ones are drawn last.
     */
    private class CenterComparator implements GeometryComparator {
    
        private Camera cam;
    
        public CenterComparator() {
        }
        
        public void setCamera( Camera cam ) {
            this.cam = cam;
        }
        
        /**
         * The projection onto the view direction, not the true distance; enough to order geometry
         * by depth.
         */
        private float distanceToCam( Geometry spat ) {
            return spat.getWorldTranslation().dot(cam.getDirection());
        }
     
        @Override
        public int compare( Geometry o1, Geometry o2 ) {
            float d1 = distanceToCam(o1);
            float d2 = distanceToCam(o2);
            
            if( d1 == d2 ) {
                return 0;
            }
            if( d1 < d2 ) {
                return 1;
            }
            return -1;
        }
    }
}
