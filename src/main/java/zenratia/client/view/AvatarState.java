/*
 * Turns mapped keys and mouse input into local avatar motion, view and block manipulation.
 * valueChanged records held keys and, on a mouse press, picks which manipulator gets the press.
 * valueActive turns mouse motion into yaw and pitch, or passes wheel steps to the current
 * manipulator. Each frame, update moves the avatar one axis at a time against solid world cells
 * and then calls updateView. updateView publishes position and orientation, replaces the eye and
 * facing read by getViewRay and pick, places the camera and informs each manipulator. initialize
 * sets the world, the invert setting and the manipulators, and update and pick rely on all three.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.input.KeyInput;
import com.jme3.renderer.Camera;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.input.AnalogFunctionListener;
import com.simsilica.lemur.input.Axis;
import com.simsilica.lemur.input.Button;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;
import com.simsilica.lemur.input.StateFunctionListener;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.BlockIterator;
import com.simsilica.mworld.World;

import java.util.Iterator;

import zenratia.GameConstants;
import zenratia.client.GameSessionState;
import zenratia.client.GameSettingsState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The local player's avatar: mouse look and WASD movement over the
 *  world's cells (Shift runs, Space jumps, Q flies up), the camera
 *  (first or third person) placed relative to the avatar's view cell,
 *  and the block manipulators fed from the mouse buttons and wheel.
 *  Left and right mouse dig and place, with Ctrl they use the hand
 *  and with Alt the swing.
 */
public class AvatarState extends BaseAppState implements AnalogFunctionListener, StateFunctionListener {

    static Logger log = LoggerFactory.getLogger(AvatarState.class);

    /**
     * resetInput activates and deactivates this group as a whole, so every function below is
     * switched on and off together.
     */
    public static final String GROUP = "Avatar";
    public static final FunctionId F_MOVE = new FunctionId(GROUP, "Move");
    public static final FunctionId F_STRAFE = new FunctionId(GROUP, "Strafe");
    public static final FunctionId F_JUMP = new FunctionId(GROUP, "Jump");
    public static final FunctionId F_FLY = new FunctionId(GROUP, "Fly Up");
    public static final FunctionId F_RUN = new FunctionId(GROUP, "Run");
    public static final FunctionId F_HAND = new FunctionId(GROUP, "Hand");
    public static final FunctionId F_SWING = new FunctionId(GROUP, "Swing");
    public static final FunctionId F_X_LOOK = new FunctionId(GROUP, "X Look");
    public static final FunctionId F_Y_LOOK = new FunctionId(GROUP, "Y Look");
    public static final FunctionId F_PRIMARY = new FunctionId(GROUP, "Primary");
    public static final FunctionId F_ALTERNATE = new FunctionId(GROUP, "Alternate");
    public static final FunctionId F_WHEEL = new FunctionId(GROUP, "Wheel");

    /**
     * collides tests a box 0.6 wide in x and z, centred on pos, and 1.8 tall upward from pos.y. So
     * pos is the feet, and the eye sits 1.6 above them.
     */
    private static final double HALF_WIDTH = 0.3;
    private static final double HEIGHT = 1.8;
    private static final double EYE_HEIGHT = 1.6;
    /**
     * Speeds are per second and are scaled by the clamped frame time in update. Gravity is taken
     * from the vertical velocity each second, and the fall is capped at -50.
     */
    private static final double WALK_SPEED = 4;
    private static final double RUN_SPEED = 9;
    private static final double GRAVITY = 20;
    private static final double JUMP_SPEED = 7;
    private static final double FLY_SPEED = 6;

    private EntityId avatarId;
    private World world;
    private Vec3d pos = new Vec3d();
    private Vec3d velocity = new Vec3d();
    private double yaw;
    private double pitch;
    private boolean onGround;
    private double move, strafe;
    private boolean jump, fly, run, hand, swingMode, primaryDrag;
    private boolean thirdPerson;
    private boolean inputEnabled = true;
    private VersionedReference<Boolean> invertY;

    /**
     * The holders give other code versioned references. eye and facing are volatile and are
     * replaced with new objects rather than changed in place, and their getters hand out clones.
     */
    private VersionedHolder<Vec3d> position = new VersionedHolder<>(new Vec3d());
    private VersionedHolder<Quatd> orientation = new VersionedHolder<>(new Quatd());
    private volatile Vec3d eye = new Vec3d();
    private volatile Quatd facing = new Quatd();
    /**
     * This is the world position of the origin of the physics grid cell that holds pos. updateView
     * sets the camera location relative to it.
     */
    private Vec3i centerWorld;

    private DiggerManipulator digger;
    private HandManipulator handManipulator;
    private SwingManipulator swing;
    private ManipulatorType[] manipulators;
    private ManipulatorType current;

    /**
     * If start is null the avatar begins at the origin. Only the yaw angle is taken from the spawn
     * orientation, so pitch always starts at 0.
     */
    public AvatarState( SpawnPosition start, EntityId avatarId ) {
        this.avatarId = avatarId;
        if( start != null ) {
            pos.set(start.getLocation());
            double[] angles = start.getOrientation().toAngles(null);
            yaw = angles[1];
        }
    }

    public EntityId getAvatarId() {
        return avatarId;
    }

    public VersionedReference<Vec3d> createPositionReference() {
        return position.createReference();
    }

    public VersionedReference<Quatd> createOrientationReference() {
        return orientation.createReference();
    }

    public Vec3d getEyePosition() {
        return eye.clone();
    }

    public Quatd getCameraFacing() {
        return facing.clone();
    }

    /**
     *  The view ray from the eye along the facing, in world coordinates.
     */
    public Rayd getViewRay() {
        Quatd f = facing;
        // The ray direction is +Z turned by the facing, so it includes pitch. The origin is a
        // clone of eye, so later moves do not shift a ray already handed out.
        return new Rayd(eye.clone(), f.mult(new Vec3d(0, 0, 1)));
    }

    /**
     *  Returns the non-empty cells along the ray up to the given distance,
     *  nearest first.  Safe to call from any thread.
     */
    public Iterator<BlockIterator.Intersection> pick( Rayd ray, int maxDistance ) {
        // world is assigned in initialize, so picking relies on initialize having run first.
        return new BlockIterator(world, ray, maxDistance);
    }

    public Iterator<BlockIterator.Intersection> pick( int maxDistance ) {
        return pick(getViewRay(), maxDistance);
    }

    /**
     *  While the primary drag is on, mouse motion drags the swing
     *  instead of turning the view.
     */
    public void setPrimaryDrag( boolean primaryDrag ) {
        this.primaryDrag = primaryDrag;
    }

    public void setThirdPerson( boolean thirdPerson ) {
        this.thirdPerson = thirdPerson;
        // The update is forced because only the camera offset changes here, while eye and facing
        // stay the same.
        updateView(true);
    }

    public boolean isThirdPerson() {
        return thirdPerson;
    }

    /**
     *  Turns the avatar's input and mouse look on or off; while off the
     *  cursor shows for the menus.
     */
    public void setInputEnabled( boolean inputEnabled ) {
        this.inputEnabled = inputEnabled;
        // Before initialization this does nothing. onEnable calls resetInput once the state is
        // attached.
        if( isInitialized() ) {
            resetInput();
        }
    }

    protected void resetInput() {
        InputMapper input = GuiGlobals.getInstance().getInputMapper();
        // Input is on only while both flags are true. When input goes off, the held movement and
        // modifier flags are cleared. Otherwise a key still down when the group was deactivated
        // would keep driving the avatar with no release event.
        boolean on = inputEnabled && isEnabled();
        if( on ) {
            input.activateGroup(GROUP);
        } else {
            input.deactivateGroup(GROUP);
            move = strafe = 0;
            jump = fly = run = hand = swingMode = false;
        }
        getApplication().getInputManager().setCursorVisible(!on);
    }

    @Override
    protected void initialize( Application app ) {
        GameSessionState session = getState(GameSessionState.class, true);
        this.world = session.getWorld();
        this.invertY = getState(GameSettingsState.class, true).createInvertYRef();

        InputMapper input = GuiGlobals.getInstance().getInputMapper();
        // The default bindings are added only when F_MOVE has none, so mappings made beforehand
        // are kept. S and A are mapped as Negative, which valueChanged turns into -1.
        if( !input.hasMappings(F_MOVE) ) {
            input.map(F_MOVE, KeyInput.KEY_W);
            input.map(F_MOVE, InputState.Negative, KeyInput.KEY_S);
            input.map(F_STRAFE, KeyInput.KEY_D);
            input.map(F_STRAFE, InputState.Negative, KeyInput.KEY_A);
            input.map(F_JUMP, KeyInput.KEY_SPACE);
            input.map(F_FLY, KeyInput.KEY_Q);
            input.map(F_RUN, KeyInput.KEY_LSHIFT);
            input.map(F_RUN, KeyInput.KEY_RSHIFT);
            input.map(F_HAND, KeyInput.KEY_LCONTROL);
            input.map(F_HAND, KeyInput.KEY_RCONTROL);
            input.map(F_SWING, KeyInput.KEY_LMENU);
            input.map(F_X_LOOK, Axis.MOUSE_X);
            input.map(F_Y_LOOK, Axis.MOUSE_Y);
            input.map(F_PRIMARY, Button.MOUSE_BUTTON1);
            input.map(F_ALTERNATE, Button.MOUSE_BUTTON2);
            input.map(F_WHEEL, Axis.MOUSE_WHEEL);
        }
        input.addStateListener(this, F_MOVE, F_STRAFE, F_JUMP, F_FLY, F_RUN, F_HAND, F_SWING, F_PRIMARY, F_ALTERNATE);
        input.addAnalogListener(this, F_X_LOOK, F_Y_LOOK, F_WHEEL);
        // The group starts inactive, and the onEnable call to resetInput switches it on.
        input.deactivateGroup(GROUP);

        // Don't start inside the ground
        for( int i = 0; i < 256 && collides(pos); i++ ) {
            // The avatar is lifted one cell at a time until its box is clear, for at most 256
            // steps. If it still overlaps after that, it stays where it ended.
            pos.y += 1;
        }

        digger = new DiggerManipulator(session.getWorld(), getState(WorldMarkerState.class, true),
                                       session.getGameSession(), this);
        handManipulator = new HandManipulator(session.getGameSession(), this, getState(ModelViewState.class, true));
        swing = new SwingManipulator(this, null);
        // The array order is digger, hand, swing. Every manipulator targets the avatar, and the
        // digger is the default until a mouse press picks another.
        manipulators = new ManipulatorType[] { digger, handManipulator, swing };
        for( ManipulatorType m : manipulators ) {
            m.setTarget(avatarId);
        }
        current = digger;
        // The update is forced so the first view is published and the camera is placed even if the
        // eye equals its initial zero value.
        updateView(true);
    }

    @Override
    protected void cleanup( Application app ) {
        InputMapper input = GuiGlobals.getInstance().getInputMapper();
        input.removeStateListener(this, F_MOVE, F_STRAFE, F_JUMP, F_FLY, F_RUN, F_HAND, F_SWING, F_PRIMARY, F_ALTERNATE);
        input.removeAnalogListener(this, F_X_LOOK, F_Y_LOOK, F_WHEEL);
        // Listeners are removed but the mappings are left in place, so a later initialize skips
        // remapping.
        input.deactivateGroup(GROUP);
    }

    @Override
    protected void onEnable() {
        resetInput();
    }

    @Override
    protected void onDisable() {
        resetInput();
    }

    @Override
    public void valueChanged( FunctionId func, InputState value, double tpf ) {
        // Positive gives 1, Negative gives -1 and Off gives 0. For example, holding S sets move to
        // -1.
        int v = value == InputState.Positive ? 1 : value == InputState.Negative ? -1 : 0;
        boolean on = v != 0;
        if( func == F_MOVE ) {
            move = v;
        } else if( func == F_STRAFE ) {
            strafe = v;
        } else if( func == F_JUMP ) {
            jump = on;
        } else if( func == F_FLY ) {
            fly = on;
        } else if( func == F_RUN ) {
            run = on;
        } else if( func == F_HAND ) {
            hand = on;
        } else if( func == F_SWING ) {
            swingMode = on;
        } else if( func == F_PRIMARY ) {
            if( on ) {
                // The manipulator is chosen only on press, so the release goes to the same one
                // even if Ctrl or Alt changed in between. Ctrl wins over Alt when both are held.
                current = hand ? handManipulator : swingMode ? swing : digger;
            }
            current.activate(on);
        } else if( func == F_ALTERNATE ) {
            if( on ) {
                current = hand ? handManipulator : swingMode ? swing : digger;
            }
            current.altActivate(on);
        }
    }

    @Override
    public void valueActive( FunctionId func, double value, double tpf ) {
        if( func == F_WHEEL ) {
            // Only the sign of the wheel value is used, so each wheel event moves exactly one step
            // whatever its size.
            int delta = (int)Math.signum(value);
            if( delta != 0 ) {
                current.change(delta);
                if( current == digger ) {
                    // Keep the local block selection in step with the server's rotation
                    getState(BlockTypeSelectionState.class).adjustRotation(delta);
                }
            }
        } else if( primaryDrag ) {
            // Wheel events are handled first, so they still work while a primary drag suppresses
            // mouse look.
            return;
        } else if( func == F_X_LOOK ) {
            yaw -= value * 3;
        } else if( func == F_Y_LOOK ) {
            pitch += (invertY.get() ? value : -value) * 3;
            // Pitch is scaled by 3 and clamped to ±1.55 radians, just short of straight up or
            // down, so the view cannot tip over.
            pitch = Math.max(-1.55, Math.min(1.55, pitch));
        }
    }

    @Override
    public void update( float tpf ) {
        invertY.update();
        // Frame time is capped at 0.1s. After a 0.5s stall a walk moves 0.4 units instead of 2.
        double t = Math.min(tpf, 0.1);
        double speed = run ? RUN_SPEED : WALK_SPEED;
        double sin = Math.sin(yaw);
        double cos = Math.cos(yaw);
        // Forward is +Z turned by yaw, left is +X turned by yaw
        double dx = (sin * move - cos * strafe) * speed * t;
        // At yaw 0 with move 1, dx is 0 and dz is speed*t, so the avatar goes toward +Z. At yaw 0
        // with strafe 1 (D), dx is -speed*t.
        double dz = (cos * move + sin * strafe) * speed * t;

        // Flying overrides both jump and gravity with a constant rise. A jump needs onGround from
        // the previous frame.
        if( fly ) {
            velocity.y = FLY_SPEED;
        } else if( jump && onGround ) {
            velocity.y = JUMP_SPEED;
        } else {
            velocity.y = Math.max(-50, velocity.y - GRAVITY * t);
        }

        // Each horizontal axis is moved on its own, x before z, so a move blocked on one axis
        // still slides along the other.
        moveAxis(dx, 0, 0);
        moveAxis(0, 0, dz);
        // onGround is cleared every frame and is set again only when a downward move is blocked.
        // While standing, gravity makes velocity.y negative each frame, so the blocked move keeps
        // onGround true. Hitting a ceiling zeroes the velocity and leaves onGround false.
        onGround = false;
        if( !moveAxis(0, velocity.y * t, 0) ) {
            onGround = velocity.y < 0;
            velocity.y = 0;
        }
        updateView(false);

        for( ManipulatorType m : manipulators ) {
            m.update(tpf);
        }
    }

    /**
     *  Moves along one axis unless that would put the avatar's box into
     *  a solid cell.  A walk against a one block step climbs it.
     */
    protected boolean moveAxis( double x, double y, double z ) {
        // A zero move counts as done, so it never reports a block.
        if( x == 0 && y == 0 && z == 0 ) {
            return true;
        }
        Vec3d next = pos.add(x, y, z);
        if( !collides(next) ) {
            pos.set(next);
            return true;
        }
        // A step is climbed only on a horizontal move that begins on the ground. With feet at
        // y=5.0 against a block in cell 5, the avatar is raised to 6.01, so floor gives cell 6 and
        // the box clears the step.
        if( y == 0 && onGround && !collides(next.add(0, 1.01, 0)) ) {
            pos.set(next.add(0, 1.01, 0));
            return true;
        }
        return false;
    }

    protected boolean collides( Vec3d p ) {
        // The box's cells are found by flooring its edges. For pos.x 2.5 the edges 2.2 and 2.8
        // both give cell 2; at 2.9 the box spans cells 2 and 3. An edge lying exactly on a cell
        // boundary also counts the cell beyond it.
        int x1 = (int)Math.floor(p.x - HALF_WIDTH), x2 = (int)Math.floor(p.x + HALF_WIDTH);
        int y1 = (int)Math.floor(p.y), y2 = (int)Math.floor(p.y + HEIGHT);
        int z1 = (int)Math.floor(p.z - HALF_WIDTH), z2 = (int)Math.floor(p.z + HALF_WIDTH);
        for( int x = x1; x <= x2; x++ ) {
            for( int y = y1; y <= y2; y++ ) {
                for( int z = z1; z <= z2; z++ ) {
                    if( isSolid(x, y, z) ) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    protected boolean isSolid( int x, int y, int z ) {
        // Each cell is sampled at its centre. Type 0 is treated as empty without a lookup. A cell
        // is solid only if its type is indexed and has a collider type.
        int type = MaskUtils.getType(world.getWorldCell(new Vec3d(x + 0.5, y + 0.5, z + 0.5)));
        if( type == 0 ) {
            return false;
        }
        BlockType bt = BlockTypeIndex.get(type);
        return bt != null && bt.getColliderType() != null;
    }

    /**
     *  Publishes the position and view and places the camera relative
     *  to the origin of the avatar's view cell, as the other view states
     *  place their nodes.
     */
    protected void updateView( boolean force ) {
        // The facing includes pitch for the camera, but the published orientation carries yaw
        // only.
        Quatd newFacing = new Quatd().fromAngles(pitch, yaw, 0);
        Vec3d newEye = pos.add(0, EYE_HEIGHT, 0);
        // Unless forced, nothing happens when eye and facing are unchanged. The position holder is
        // set only when pos actually differs, so its references see a new version only on real
        // moves.
        if( !force && newEye.equals(eye) && newFacing.equals(facing) ) {
            return;
        }
        eye = newEye;
        facing = newFacing;
        if( !pos.equals(position.getObject()) ) {
            position.setObject(pos.clone());
        }
        orientation.setObject(new Quatd().fromAngles(0, yaw, 0));

        // worldToCell followed by cellToWorld snaps pos to the origin of its grid cell. The camera
        // location is then the eye minus that origin.
        centerWorld = GameConstants.PHYSICS_GRID.cellToWorld(GameConstants.PHYSICS_GRID.worldToCell(pos));
        Vec3d camPos = eye.subtract(centerWorld.toVec3d());
        if( thirdPerson ) {
            // In third person the camera sits 4 units behind the eye, against the facing.
            camPos.subtractLocal(facing.mult(new Vec3d(0, 0, 4)));
        }
        Camera cam = getApplication().getCamera();
        cam.setLocation(camPos.toVector3f());
        cam.setRotation(facing.toQuaternion());

        // manipulators is null until initialize builds it. initialize's own forced update runs
        // after that, so every manipulator receives the first view, each as separate clones.
        if( manipulators != null ) {
            for( ManipulatorType m : manipulators ) {
                m.viewChanged(getEyePosition(), getCameraFacing());
            }
        }
    }
}
