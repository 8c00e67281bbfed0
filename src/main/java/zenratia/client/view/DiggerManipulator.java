/*
 * Tracks which terrain block the avatar's view ray points at and turns primary and secondary
 * activation into digging and filling of world cells. The hit is re-picked lazily: viewChanged and
 * finished edits mark it stale, and update runs a QueryBlockHit job once the view has stayed still
 * past the timeout. activate and altActivate instead force a pick on the calling thread first.
 * Every pick result flows through setHit, which keeps the single block marker in WorldMarkerState
 * in step with hitLoc. Each edit is sent to the server as a named action, then applied to the
 * local world copy after a claim permission check.
 */
package zenratia.client.view;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.BlockIterator;
import com.simsilica.mworld.World;
import com.simsilica.mworld.net.client.WorldClientService;
import com.simsilica.thread.Job;
import com.simsilica.thread.JobState;

import java.util.Iterator;
import java.util.Objects;

import zenratia.es.ClaimPermissions;
import zenratia.net.GameSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Base class for those manipulators that can interact with the terrain.
 *  Contains some utils for querying world hits and reporting state updates.
 *
 */
public class DiggerManipulator implements ManipulatorType
{
    static Logger log = LoggerFactory.getLogger(DiggerManipulator.class);
 
    private WorldClientService world;
    private WorldMarkerState markers;
    private GameSession session;
    private AvatarState avatar;
    private EntityId target;
    
    /**
     * timer counts seconds since the last invalidate. viewChanged invalidates on every call, so a
     * pick runs only after the view holds still longer than timeout (0.1 s).
     */
    private float timer = 0;
    private float timeout = 0.1f;
    /**
     * valid is set before the pick runs, so repeated update or activate calls don't start
     * duplicate queries for the same view.
     */
    private boolean valid = false;
    /**
     * The view position at which the marker was last cleared; new view positions are compared
     * against it to drop stale markers after real movement.
     */
    private Vec3d lastViewPos = new Vec3d();
    
    /**
     * The current hover result. setHit is called with all three null when nothing is hit, and
     * activation checks hitLoc for null.
     */
    private BlockType hitType;
    private Vec3i hitLoc;
    private Vec3d hitNormal;
    
    public DiggerManipulator( World world, WorldMarkerState markers, GameSession session, AvatarState avatar ) {
        // The cast assumes the World passed in is a WorldClientService, whose getWorldCell and
        // setLocalWorldCell the edits use.
        this.world = (WorldClientService)world;
        this.markers = markers;
        this.session = session;
        this.avatar = avatar;
    }
    
    @Override
    public void setTarget( EntityId target ) {
        this.target = target;
        // Clearing the target also removes the block marker.
        if( target == null ) setHit( null, null, null );
    }
    
    @Override
    public void update( float tpf ) {
        if( !valid ) {
            timer += tpf;
            if( timer > timeout ) {
                validate(false);
            }
        }
    }
 
    protected void setHit( Vec3i loc, BlockType type, Vec3d normal ) {
        // Skipping when nothing changed stops re-picks of the same block from removing and
        // re-adding the marker.
        if( Objects.equals(hitLoc, loc) && hitType == type && Objects.equals(hitNormal, normal) ) {
            // Nothing to do
            return;
        }
        
        if( hitLoc != null ) {
            // The old marker is removed before the fields are overwritten, because removal needs
            // the old location.
            markers.removeBlockMarker(hitLoc);
        }
        
        this.hitLoc = loc;
        this.hitType = type;
        this.hitNormal = normal;
 
        if( hitLoc != null ) {        
            markers.addBlockMarker(hitLoc, hitType, hitNormal);
        }
    }
    
    protected void invalidate() {
        valid = false;
        timer = 0;
    }
    
    protected void validate( boolean now ) {
        if( valid ) {
            return;
        }
        valid = true;
        
        // The ray is captured now, so a deferred job picks along the view as it was at validation
        // time.
        Rayd view = avatar.getViewRay();
        QueryBlockHit query = new QueryBlockHit(view);
        // now=true runs both job phases inline, so hitLoc is current when this returns. Otherwise
        // the query goes to the avatar's JobState and hitLoc changes later.
        if( now ) {
            query.runOnWorker();
            query.runOnUpdate();
        } else {
            avatar.getState(JobState.class, true).execute(query, 0);
        }        
    }
    
    @Override
    public void viewChanged( Vec3d pos, Quatd facing ) {
        invalidate();
        // distanceSq > 1 means the view moved more than one unit. Moving from (0,0,0) to
        // (0.8,0,0.5) gives 0.89, so the marker stays until the pending re-pick replaces it.
        if( lastViewPos.distanceSq(pos) > 1 ) {
            lastViewPos.set(pos);
            setHit( null, null, null );
        }
    }
    
    @Override
    public void activate( boolean pressed ) {
 
        // Make sure we are hovering over something
        validate(true);
        if( hitLoc == null ) {
            return;
        }
 
        // A press sends the start action and calls the local hook. A release sends the stop
        // action, then removes the cell locally, timing and logging each.
        if( pressed ) {
            session.runAction(target, "startDigging", hitLoc);
            startDigging(hitLoc);
        } else {
            long start = System.nanoTime();
            session.runAction(target, "stopDigging", hitLoc);
            long end = System.nanoTime();
            log.info("Ran action stopDigging in:" + ((end - start) / 1000000.0) + " ms");
 
            start = System.nanoTime();
            stopDigging(hitLoc);
            end = System.nanoTime();
            log.info("Ran method stopDigging in:" + ((end - start) / 1000000.0) + " ms");
 
            // Something probably changed here
            invalidate();
        }
    }
    
    @Override
    public void altActivate( boolean pressed ) {
 
        // Make sure we are hovering over something
        validate(true);
        if( hitLoc == null ) {
            return;
        }
        
        // The block type chosen in BlockTypeSelectionState; zero or negative means nothing is
        // selected.
        int type = avatar.getState(BlockTypeSelectionState.class).getSelectedType();
        if( type <= 0 ) {
            // no selection for filling
            return;
        }
        
        log.info("pressed:" + pressed + " hit:" + hitLoc + "  type:" + hitType + "  normal:" + hitNormal );
 
        // Check to see if a solid block already occupies the cell
        // next to the hit face.
        Vec3d pos = hitLoc.toVec3d().addLocal(hitNormal);
        // The new block goes into the neighbouring cell across the hit face: hitLoc (4,10,7) with
        // normal (0,1,0) gives (4,11,7). MaskUtils.getType extracts the type from the raw cell
        // value.
        int existing = MaskUtils.getType(world.getWorldCell(pos));
        if( existing != 0 ) {        
            BlockType existingType = BlockTypeIndex.get(existing);
            // Only a type with a collider blocks the fill. A non-zero type without a collider, or
            // one missing from the index, is overwritten.
            if( existingType != null && existingType.getColliderType() != null ) {
                log.info("already a solid block there");            
                // There is already a solid block there
                return;
            }
        }
        
        // floor converts the offset position back into integer cell coordinates.
        Vec3i loc = pos.floor();
        log.info("adjusted hit:" + loc + "  existing value:" + existing );        
        if( pressed ) {        
            session.runAction(target, "startFilling", loc, type);
            startFilling(loc, type);
        } else {
            long start = System.nanoTime();
            session.runAction(target, "stopFilling", loc, type);
            long end = System.nanoTime();
            log.info("Ran action stopFilling in:" + ((end - start) / 1000000.0) + " ms");
 
            start = System.nanoTime();
            stopFilling(loc, type);
            end = System.nanoTime();
            log.info("Ran method stopFilling in:" + ((end - start) / 1000000.0) + " ms");
            
            // Something probably changed here
            invalidate();        
        }
   }
    
    @Override
    public void change( int delta ) {
        // Inform the server now
        session.runAction(target, "rotate", delta);
    }
 
    /**
     * Empty hook, called on press after the server action; subclasses can override it.
     */
    protected void startDigging( Vec3i loc ) {
    }
 
    protected void stopDigging( Vec3i loc ) {
        log.info("hit:" + hitLoc + "  type:" + hitType);
 
        // First check to make sure we can remove a block       
        ClaimPermissions perms = getPerms(loc);
        // The permission check is local and only gates the local edit. activate has already sent
        // the server action.
        if( !perms.canRemoveBlock() ) {
            log.info("Not allowed to remove");
            return;
        }
 
        log.info("Removing block from:" + loc );
 
        long start = System.nanoTime();
        // Writing 0 empties the cell locally, so the removal shows without waiting for the server.
        boolean result = world.setLocalWorldCell(loc, 0);
        long end = System.nanoTime();
        log.info("set local world cell result:" + result + "  in:" + ((end - start) / 1000000.0) + " ms");
    }
    
    protected void startFilling( Vec3i loc, int type ) {
    }
        
    protected void stopFilling( Vec3i loc, int type ) {
 
        // First check to make sure we can add a block         
        ClaimPermissions perms = getPerms(loc);
        if( !perms.canAddBlock() ) {
            log.info("Not allowed to remove");
            return;
        }        
        
        log.info("Setting block:" + loc + "  to:" + type );
        
        long start = System.nanoTime();
        // Writes the selected type into the neighbouring cell that altActivate computed.
        boolean result = world.setLocalWorldCell(loc, type);
        long end = System.nanoTime();
        log.info("set local world cell result:" + result + "  in:" + ((end - start) / 1000000.0) + " ms");
    }
    
    protected ClaimPermissions getPerms( Vec3i loc ) {
        // Permissions for the cell come from ClaimViewState.
        return avatar.getState(ClaimViewState.class).getPerms(loc);
    }        
 
    /**
     * Two-phase pick job. runOnWorker walks the ray through blocks, and runOnUpdate publishes the
     * result through setHit; validate(true) calls the two phases in that order inline.
     */
    private class QueryBlockHit implements Job
    {
        private Rayd ray;
        private BlockIterator.Intersection hit;
 
        public QueryBlockHit( Rayd ray )
        {
            this.ray = ray;
        } 
 
        public void runOnWorker()
        {
            // Picks at most 10 units along the ray and keeps only the first intersection.
            Iterator<BlockIterator.Intersection> it = avatar.pick(ray, 10);
            if( it.hasNext() ) {
                // For now... we'll just take the first hit
                hit = it.next();
                if( log.isDebugEnabled() ) {
                    log.debug("hit:" + hit);
                }
            } else {
                hit = null;
            }
        }
 
        public double runOnUpdate()
        {
            if( hit != null ) {
                // The numeric block type is looked up in BlockTypeIndex before it is stored.
                setHit( hit.getBlock(), BlockTypeIndex.get(hit.getType()), hit.getNormal() );
            } else {            
                setHit( null, null, null );
            }
            return 0;
        }
    }
}
