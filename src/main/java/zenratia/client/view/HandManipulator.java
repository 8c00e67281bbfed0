/*
 * Routes primary and secondary activation to whatever the view ray hits, preferring an object
 * model over a block, and reports each press and release to the server as named session actions.
 * pickWorld casts against blocks first, then against object models no farther away than the block
 * hit. A secondary press on an object selects it and records the click and object offsets in
 * camera space. While the object is selected, each viewChanged starts or continues a drag, and
 * change rotates the dragged object. The secondary release ends the drag, or sends a context
 * action if no drag happened.
 */
package zenratia.client.view;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.BlockIterator;

import java.util.Iterator;

import zenratia.net.GameSession;
import zenratia.sim.BlockHit;
import zenratia.sim.ObjectHit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Manages the activation of both blocks and objects for the avatar.
 *
 */
public class HandManipulator implements ManipulatorType
{
    static Logger log = LoggerFactory.getLogger(HandManipulator.class);
 
    private GameSession session;
    private EntityId target;
    private AvatarState avatar;
    private ModelViewState models;
    
    /**
     * The object grabbed by a secondary press. It stays set from the press until the release or
     * dragEnd.
     */
    private ObjectHit selected;
    /**
     * Becomes true on the first view change after selection, when dragStart is sent.
     */
    private boolean dragging;
    /**
     * The block under the cursor at the secondary press, kept even when an object was hit. It is
     * clicked on release only when nothing is selected.
     */
    private BlockHit lastHit;
    /**
     * The primary press result, so the release clicks what was pressed even if the view has moved
     * since.
     */
    private WorldHit lastMainHit;
    /**
     * clickPos and objectPos are offsets from the eye, rotated into camera space by captureClick.
     * objectFacing is the object's rotation relative to the camera.
     */
    private Vec3d clickPos = new Vec3d();
    private Vec3d objectPos = new Vec3d();    
    private Quatd objectFacing = new Quatd();
    
    public HandManipulator( GameSession session, AvatarState avatar, ModelViewState models ) {
        this.session = session;
        this.avatar = avatar;
        this.models = models;
    }
    
    @Override
    public void setTarget( EntityId target ) {
        this.target = target;
    }
    
    public EntityId getTarget() {
        return target;
    }
 
    protected GameSession getSession() {
        return session;
    }
    
    @Override
    public void update( float tpf ) {
    }
    
    protected void captureClick() {
 
        // If the model has no known position, the method returns and leaves the offsets untouched.
        Vec3d pos = models.getModelPosition(selected.entityId);
        log.info("Clicked model position:" + pos );
        if( pos == null ) {
            log.warn("Unabled to determine position of clicked model:" + selected);
            return;
        }
        
        Quatd orient = models.getModelRotation(selected.entityId);        
        
        // Click position is just the difference from the avatar pos
        Vec3d avatarPos = avatar.getEyePosition();        
        // The offsets are taken from the eye: eye (0,2,0) and click point (1,2,3) give (1,0,3).
        clickPos.set(selected.location).subtractLocal(avatarPos);
        objectPos.set(pos).subtractLocal(avatarPos);
        log.info("Raw relative click pos:" + clickPos  + "  objectPos:" + objectPos );
        
        // But we want model space.
        Quatd facing = avatar.getCameraFacing();
        log.info("dir:" + facing.mult(new Vec3d(0, 0, 1)) );
        // Rotating by the inverse facing stores the offsets in camera space. getDragArgs rotates
        // them back by a later facing, so the object keeps its place in front of the camera as the
        // view turns.
        Quatd inverse = facing.inverse();
        inverse.mult(clickPos, clickPos);
        inverse.mult(objectPos, objectPos);
        objectFacing = inverse.mult(orient);
        log.info("Click pos:" + clickPos  + "  objectPos:" + objectPos );        
    }
 
    protected Object[] getDragArgs( Vec3d pos, Quatd facing ) {
        // Rotates the captured camera-relative offsets by the current
        // facing.  This does not do an intersection check.
 
        // Calculate the new translation for the object
        Vec3d v1 = facing.mult(objectPos).addLocal(pos);
 
        // Calculate the click-relative position for the cursor
        Vec3d v2 = facing.mult(clickPos).addLocal(pos);
 
        // And the new rotation
        Quatd q = facing.mult(objectFacing);
 
        // Argument order for the drag actions: entity, new object position, new rotation, cursor
        // position.
        return new Object[] { selected.entityId, v1, q, v2 };        
    }
 
    protected void startDragging( Vec3d pos, Quatd facing ) {
        dragging = true;
 
        session.runAction(target, "dragStart", getDragArgs(pos, facing));
    }
    
    protected void drag( Vec3d pos, Quatd facing ) {
        session.runAction(target, "drag", getDragArgs(pos, facing));
    }
 
    protected void stopDragging() {
        // Clears the drag state after telling the server. The release branch of altActivate also
        // clears selected and lastHit.
        session.runAction(target, "dragEnd", selected.entityId);
        dragging = false;
        selected = null;
    }
    
    protected void altPressObject( ObjectHit object ) {
        selected = object;
        captureClick();
    }
    
    protected void altClickObject( ObjectHit object ) {
        session.runAction(target, "contextAction", object);
    }
    
    protected void altPressBlock( BlockHit hit ) {
        session.runAction(target, "altPressBlock", hit);
    }
    
    protected void altClickBlock( BlockHit hit ) {
        session.runAction(target, "altClickBlock", hit);
    }
    
    protected void mainPressObject( ObjectHit object ) {
        session.runAction(target, "mainPressObject", object);
    }
    
    protected void mainClickObject( ObjectHit object ) {
        session.runAction(target, "mainClickObject", object);
    }
    
    protected void mainPressBlock( BlockHit hit ) {
        session.runAction(target, "mainPressBlock", hit);
    }
    
    protected void mainClickBlock( BlockHit hit ) {
        session.runAction(target, "mainClickBlock", hit);
    }    
 
    @Override
    public void viewChanged( Vec3d pos, Quatd facing ) {
        // Any view change while an object is selected turns the hold into a drag: the first one
        // sends dragStart and later ones send drag.
        if( selected != null ) {
            if( dragging ) {
                drag(pos, facing);
            } else {
                startDragging(pos, facing);
            }
        }
    }
    
    @Override
    public void activate( boolean pressed ) {
        if( pressed ) {
            // An object wins over a block when both are hit. With neither hit, lastMainHit is
            // reset so the release does nothing.
            lastMainHit = pickWorld(10);
            if( lastMainHit.object != null ) {
                log.info("object hit:" + lastMainHit.object);
                mainPressObject(lastMainHit.object);
            } else if( lastMainHit.blockHit != null ) {
                log.info("block hit:" + lastMainHit.blockHit);
                mainPressBlock(lastMainHit.blockHit);
            } else {
                // Nothing was hit
                lastMainHit = null;
            }
        } else {        
            // Click both blocks and objects
            if( lastMainHit != null ) {
                if( lastMainHit.object != null ) {
                    mainClickObject(lastMainHit.object);
                } else if( lastMainHit.blockHit != null ) {
                    mainClickBlock(lastMainHit.blockHit);
                }            
            }
            // Cleared on every release, so a release without a matching press sends nothing.
            lastMainHit = null;
        }
    }
    
    @Override
    public void altActivate( boolean pressed ) {
        if( pressed ) {
            WorldHit hit = pickWorld(10);
            // A secondary press on an object selects it and captures its offsets; otherwise it
            // presses the block, if any.
            lastHit = hit.blockHit;
            if( hit.object != null ) {
                altPressObject(hit.object);
            } else if( lastHit != null ) {
                // No object so go for a block
                altPressBlock(lastHit);
            }
        } else {
            if( selected != null ) { 
                // With an object selected, the release either ends a drag or, if the view never
                // changed, counts as a click.
                if( dragging ) {
                    // End dragging
                    log.info("Stop dragging");                
                    stopDragging();
                } else {
                    altClickObject(selected);
                }
            } else if( lastHit != null && !dragging ) {
                // No object so go for a block
                altClickBlock(lastHit);
            }
 
            // Both are reset on every release, so the next press starts fresh.
            selected = null;
            lastHit = null;
        }
    }
    
    @Override
    public void change( int delta ) {
        // While dragging, the wheel rotates the held object about its own local Y axis by delta
        // degrees, then resends the drag arguments from the current eye and facing. For example,
        // delta 15 turns objectFacing by 15°.
        if( dragging && selected != null ) {
            
            // In dragging mode then change now means rotate
            Vec3d avatarPos = avatar.getEyePosition();        
            Quatd facing = avatar.getCameraFacing();
 
            objectFacing = objectFacing.mult(new Quatd().fromAngles(0, Math.toRadians(delta), 0));
                            
            session.runAction(target, "drag", getDragArgs(avatarPos, facing));
            return;
        }
 
 
        // Outside a drag, the delta goes straight to the server as a rotate action.
        session.runAction(target, "rotate", delta);
    }
 
    protected WorldHit pickWorld( int distance ) {
        Rayd view = avatar.getViewRay();
            
        // Pick world first, then objects that might be behind
        // hit blocks
        WorldHit result = new WorldHit();
        
        Vec3d place = null;        
        Vec3d normal = null;
 
        // The block pick is limited to distance units, and only its first intersection counts.
        Iterator<BlockIterator.Intersection> it = avatar.pick(view, distance);
        if( it.hasNext() ) {
            BlockIterator.Intersection hit = it.next();
            result.blockHit = new BlockHit(hit.getPoint(), hit.getBlock(), hit.getType(), hit.getCellValue(), hit.getNormal());
            log.info("hit:" + hit);
            place = hit.getPoint();
            normal = hit.getNormal();
            
            // Adjust the distance to check for objects
            log.info("origin:" + view.getOrigin());
            log.info("hit:" + place);
            log.info("distance:" + view.getOrigin().distance(place));
            // The object search is cut to the block-hit distance rounded up, with a minimum of 1.
            // A block 3.2 units away limits it to 4, so objects much farther than the block are
            // not searched.
            distance = (int)Math.max(1, Math.ceil(view.getOrigin().distance(place)));
        }
        
        log.info("Need to check for object hits from:" + view + "  limit:" + distance);
                    
        // Check for objects along this view
        PickedObject picked = models.pickObject(avatar.getAvatarId(),
                                                view.getOrigin(), view.getDirection(), distance);
        log.info("Found:" + picked);
        if( picked != null ) {                
            // Use the picked location and normal from the model pick
            result.object = new ObjectHit(picked.entityId, picked.location, picked.normal);
        } else {
            result.object = null;
        }
        
        return result;
    }    
    
    /**
     * Combined pick result; either field may be null, and both are null when nothing is in range.
     */
    private class WorldHit {
        BlockHit blockHit;
        ObjectHit object;
    }    
 
}
