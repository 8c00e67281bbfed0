/*
 * Draws a translucent red sphere at each agent's probe position, placed relative to a movable view
 * origin. An EntityContainer tracks entities carrying AgentType and makes one view per entity. A
 * game system added to the host's systems then looks up each view's rigid body and driver. The
 * state's own update moves every view that has a driver to its body's pose each frame. Both
 * updates lock on the container while walking its array. Enabling starts the container, adds the
 * system and attaches the node; disabling undoes each step and releases every view.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.shape.Sphere;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mphys.PhysicsSpace;
import com.simsilica.mphys.RigidBody;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import zenratia.client.net.HostedGameState;
import zenratia.es.AgentType;
import zenratia.sim.ai.AgentDriver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Displays debug spheres at the probe locations of agents in the scene.
 *  By design this does very little work unless there are entities
 *  with AgentType components.  The drivers for these entities
 *  need to provide a probe offset and probe radius.
 */
public class ProbeDebugState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ProbeDebugState.class);

    private EntityData ed;
    private HostedGameState host;
    private Grid grid;
    /**
     * Taken from the host in the constructor; its bin index maps entity ids to rigid bodies during
     * acquire.
     */
    private PhysicsSpace<EntityId, MBlockShape> space;
    /**
     * Created in initialize but only started in onEnable, so it is null before the state is
     * attached.
     */
    private AgentContainer agents;
    /**
     * The same instance is added to the host's systems on each enable and removed on each disable.
     */
    private AgentListenerSystem listenerSystem = new AgentListenerSystem();
    private Node objectRoot;

    /**
     * Grid cell under the camera, refreshed by updateCenter on every frame.
     */
    private Vec3i lastCenter = new Vec3i();
    private Vec3i lastCenterWorld = new Vec3i();

    // The origin used as the center of the view
    private Vec3d viewOrigin = new Vec3d();

    private Camera camera;
    /**
     * Camera position in world space, which is the view origin plus the camera's local location.
     */
    private Vec3d eyeLocation = new Vec3d();        


    /**
     * Expects the host's systems to already hold a PhysicsSpace, since its grid is read here; the
     * state starts disabled, so nothing is tracked until it is enabled.
     */
    public ProbeDebugState( HostedGameState host ) {
        this.host = host;
        
        this.space = host.getSystems().get(PhysicsSpace.class); 
        this.grid = space.getGrid();
                        
        setEnabled(false);
    } 

    /**
     * Sets the existing vector in place, so a reference from getViewOrigin sees later changes, and
     * views are offset by it on their next update.
     */
    public void setViewOrigin( double x, double y, double z ) {
        this.viewOrigin.set(x, y, z);
    }

    public void setViewOrigin( Vec3d origin ) {
        setViewOrigin(origin.x, origin.y, origin.z);
    }

    /**
     * Returns the live vector, not a copy; changing it shifts where every view is drawn.
     */
    public Vec3d getViewOrigin() {
        return viewOrigin;
    }

    public void toggleEnabled() {
        setEnabled( !isEnabled() );
    }

    /**
     * Looked up once and cached for later frames.
     */
    protected Camera getCamera() {
        if( camera == null ) {
            camera = getApplication().getCamera();
        }
        return camera;
    }

    protected Node getRoot() {
        // Assumes the application is a SimpleApplication, because of the cast.
        return ((SimpleApplication)getApplication()).getRootNode();
    }
        
    @Override
    protected void initialize( Application app ) {

        // Built once here and then attached or detached as the state is enabled or disabled.
        objectRoot = new Node("objectRoot");        

        this.ed = host.getSystems().get(EntityData.class);
         
        this.agents = new AgentContainer(ed);        
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        agents.start();
        host.getSystems().addSystem(listenerSystem);
        
        getRoot().attachChild(objectRoot);
    }

    @Override
    public void update( float tpf ) {

        updateCenter();
             
        // Update any dirty agents but also check every
        // agent for update position
        synchronized( agents ) {            
            // Applies pending entity changes first, which can create or release views, then
            // repositions every view; views still lacking a driver return at once.
            agents.update();
            for( ProbeDebugView o : agents.getArray() ) {
                o.updatePosition();                
            }
        }                     
    }

    protected void updateCenter() {

        Vector3f cameraPos = getCamera().getLocation();
        // For example, a view origin of (1000, 0, 2000) and a camera at (5, 2, -3) give an eye
        // location of (1005, 2, 1997).
        Vec3d world = this.viewOrigin.add(new Vec3d(cameraPos));
        this.eyeLocation.set(world);
    
        // Track the grid cell that the camera is currently in
        Vec3i center = grid.worldToCell(world.x, 0, world.z);
        // Y is passed as 0, so only horizontal movement can change the tracked cell.
        if( !center.equals(lastCenter) ) {
            lastCenter.set(center);
        }
    }

    @Override
    protected void onDisable() {
        // Removing the system first stops further acquire passes from being scheduled before the
        // views are released.
        host.getSystems().removeSystem(listenerSystem);

        objectRoot.removeFromParent();
        // The container is stopped and its views are released under the lock because the system
        // thread may still be in acquire() on them after removeSystem().
        synchronized( agents ) {            
            agents.stop();
            for( ProbeDebugView o : agents.getArray() ) {
                o.release();
            }
        }                     
    }

    /**
     * One view per agent entity; its node stays out of the scene until acquire has found a driver.
     */
    private class ProbeDebugView {

        private Entity entity;
        private RigidBody<EntityId, MBlockShape> body;
        private AgentDriver driver;

        private Vec3d pos = new Vec3d();
        private Quatd orient = new Quatd();

        private Node view;

        private Sphere probeSphere;
        private Geometry probeGeom;
                
        public ProbeDebugView( Entity entity ) {
            this.entity = entity;
                        
            // A 0.25 radius is only a placeholder until acquire applies the driver's probe radius.
            probeSphere = new Sphere(6, 8, 0.25f);
            this.probeGeom = new Geometry("probeDebug:" + entity.getId(), probeSphere);
            probeGeom.setMaterial(
                    GuiGlobals.getInstance().createMaterial(new ColorRGBA(1, 0, 0, 0.25f), true).getMaterial());
            // The transparent bucket and alpha blending let the 0.25 alpha color show the body
            // inside the sphere.
            probeGeom.setQueueBucket(RenderQueue.Bucket.Transparent);
            probeGeom.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
            this.view = new Node("probeDebug:" + entity.getId());
            view.attachChild(probeGeom);                        
        }
        
        /**
         * Retried on each system update until a driver is found, and a no-op after that; a missing
         * body or driver just leaves fields for the next try.
         */
        public void acquire() {
            if( driver != null ) {
                return;
            }
            this.body = space.getBinIndex().getRigidBody(entity.getId());
            if( body == null ) {
                return;
            }
    
            this.driver = (AgentDriver)body.getControlDriver();
            if( driver == null ) {
                log.warn("No driver yet for:" + entity);
                return;
            }   
            log.info("Got driver:" + driver + " for:" + entity);           
            
            Vec3d offset = driver.getProbeOffset();
            // The offset is local to the view node, so the sphere turns with the body's
            // orientation set in updatePosition.
            probeGeom.setLocalTranslation(offset.toVector3f());
            double radius = driver.getProbeRadius();
            // Rebuilds the sphere mesh with the same sample counts but the driver's radius.
            probeSphere.updateGeometry(6, 8, (float)radius);
        }             

        public void release() {
            // Detach the geometry.  As long as the geometry
            // isn't indexed then just the existence, or lack
            // of existence, in the scene graph is enough-- no
            // separate index table to free.
            view.removeFromParent();
        }
 
        public void updatePosition() {
            if( driver == null ) {
                return;               
            }
            
            // Attaches lazily, on the first frame after acquire succeeds.
            if( view.getParent() == null ) {
                log.info("attaching debug view for:" + entity);
                objectRoot.attachChild(view);
            }     
                                         
            pos.set(body.position);
            orient.set(body.orientation);
            
            // Subtracting in double before the float cast keeps precision far from the origin: a
            // body at x 100000.5 with origin x 100000 gives 0.5.
            float x = (float)(pos.x - viewOrigin.x);
            float y = (float)(pos.y - viewOrigin.y);
            float z = (float)(pos.z - viewOrigin.z);            
            view.setLocalTranslation(x, y, z);
                        
            view.setLocalRotation(orient.toQuaternion());
        }
    }

    /**
     * Holds one view per entity that has an AgentType component.
     */
    private class AgentContainer extends EntityContainer<ProbeDebugView> {
        
        public AgentContainer( EntityData ed ) {
            super(ed, AgentType.class);
        }

        /**
         * The override lets the enclosing state call it, since the inherited protected method is
         * declared in another package.
         */
        @Override
        protected ProbeDebugView[] getArray() {
            return super.getArray();
        }
         
        @Override
        protected ProbeDebugView addObject( Entity e ) {
            log.info("addObject(" + e + ")");
            ProbeDebugView object = new ProbeDebugView(e);
            // updateObject only logs, so component changes after creation do not alter the view.
            updateObject(object, e);
            return object;
        }

        @Override
        protected void updateObject( ProbeDebugView object, Entity e ) {
            log.info("updateObject(" + object + ", " + e + ")");
        }
        
        @Override
        protected void removeObject( ProbeDebugView object, Entity e ) {
            log.info("removeObject(" + object + ", " + e + ")");
            // Removed entities only have their node detached.
            object.release();
        }
    }


    /**
     *  The 'system' updates all of the agent elements, acquiring their
     *  drivers from the game system thread while holding the lock on
     *  the agent container.
     */
    private class AgentListenerSystem extends AbstractGameSystem {
        
        @Override
        protected void initialize() {
        } 

        @Override
        protected void terminate() {   
        }
 
        @Override
        public void update( SimTime time ) {
        
            synchronized( agents ) {            
                for( ProbeDebugView o : agents.getArray() ) {
                    // Views that already hold a driver return at once, so this pass is cheap once
                    // all are acquired.
                    o.acquire();                
                }
            }      
        }
    }   
}
