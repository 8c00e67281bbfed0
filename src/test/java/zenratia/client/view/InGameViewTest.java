/*
 * Tests the view side of a headless client in a world. Each test gets a fresh InGame, closed
 * afterwards. Tests add or change entities directly in the world's EntityData and then inspect the
 * scene graph by node name (worldRoot, soundRoot, indicatorHolder) or through ModelViewState. They
 * use waitFor for results that arrive asynchronously, and frames to give unwanted results a chance
 * to appear before their absence is asserted. The helpers create one-block entities, find the
 * drawn leaf node that holds a block, and send Escape through Lemur's input mapper.
 */
package zenratia.client.view;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import com.jme3.audio.AudioNode;
import com.jme3.input.KeyInput;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.bpos.LargeGridCell;
import com.simsilica.bpos.LargeObject;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;
import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.BlockIterator;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.World;
import com.simsilica.state.CommandConsoleState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenratia.GameConstants;
import zenratia.client.GameSessionState;
import zenratia.client.ui.InGame;
import zenratia.client.ui.InGameMenuState;
import zenratia.es.SoundInfo;

import static org.junit.jupiter.api.Assertions.*;

/**
 *  J12/J15-J18/J27/J31 in a headless client in a world: the view states the
 *  session attaches, digging and placing a block, the game menu, the
 *  /echo command, and the objects, names and sounds around the avatar.
 */
public class InGameViewTest {

    @TempDir
    File dir;

    private InGame game;

    @BeforeEach
    public void setUp() throws Exception {
        // A new client for each test keeps menus, placed blocks and entities from one test out of
        // the next; tearDown closes it even when a test fails.
        game = new InGame(dir);
    }

    @AfterEach
    public void tearDown() {
        game.close();
    }

    @Test
    public void enteringWorldAttachesViewStates() throws Exception {
        for( Class<? extends com.jme3.app.state.AppState> type : new Class[] {
                AvatarState.class, WorldViewState.class, EnvironmentState.class, ClaimViewState.class,
                ClothingViewState.class, ModelViewState.class, CharacterAnimationState.class, SoundViewState.class,
                WorldTimeState.class, WorldMarkerState.class, HudStatsState.class, ShellState.class,
                BlockTypeSelectionState.class, InGameMenuState.class } ) {
            // Each listed state must be both attached and initialized; the message names the first
            // type that is not.
            assertTrue(game.state(type) != null && game.state(type).isInitialized(), "Not attached:" + type);
        }
        AvatarState avatar = game.state(AvatarState.class);
        assertEquals(game.avatar, avatar.getAvatarId());
        // The world's leaves around the avatar get drawn
        game.waitFor("leaves", () -> ((Node)game.app.getRootNode().getChild("worldRoot"))
                                        .getChild("blocks") != null);
        // The selected block type's preview shows in front of the camera
        assertFalse(game.call(() -> InGame.find(game.app.getRootNode().getChild("indicatorHolder"),
                                                Geometry.class, g -> true).isEmpty()));
    }

    @Test
    public void objectsShowAroundTheAvatarOnly() throws Exception {
        ModelViewState view = game.state(ModelViewState.class);
        // Objects are placed relative to the avatar's position, read once here.
        Vec3d pos = game.call(() -> game.state(AvatarState.class).createPositionReference().get());
        Vec3d far = pos.add(2000, 0, 2000);
        EntityId near = object(pos.add(0, 0, 4));
        object(pos.add(0, 0, -4), new Name("Near"));
        object(far, new Name("Far"));
        // A large object also needs the LargeGridCell of its position to be placed on the
        // large-object grid.
        EntityId lob = object(pos.add(0, 0, -8), new LargeObject(), largeCell(pos));
        EntityId farLob = object(far, new LargeObject(), largeCell(far));
        // Only the near entities are awaited. The extra frames give the far ones time to appear,
        // so their absence is a real result and not a matter of timing.
        game.waitFor("models", () -> view.getModel(near) != null && view.getModel(lob) != null);
        // Names and large objects far from the avatar stay out of the view
        game.frames();
        assertTrue(game.call(() -> view.getModel(farLob) == null));
        // Exactly one of the two labels may exist, the near one. A count of 2 means the far name
        // was shown, and 0 means the near one was not.
        assertEquals(1, game.call(() -> InGame.find(game.app.getRootNode(), Label.class,
                                        l -> l.getText().equals("Near") || l.getText().equals("Far")).size()));

        // Picking along a direction starts at the avatar
        assertTrue(game.call(() -> {
            // The direction runs from the avatar to a point half a block up at the near box, which
            // is 4 along z. With a range of 10, the pick must return that box's entity.
            Vec3d dir = pos.add(0, 0.5, 4).subtract(game.state(AvatarState.class).createPositionReference().get());
            PickedObject picked = view.pickObject(game.avatar, dir.normalize(), 10);
            return picked != null && near.equals(picked.entityId);
        }));

        // A stand-in of a shown model leaves it shown when released
        game.run(() -> { view.getStandIn(near, true); view.releaseStandIn(near); });
        assertTrue(game.call(() -> view.getModel(near) != null && view.getModel(near).getParent() != null));
    }

    @Test
    public void childMobStaysOnItsParentWhenReshaped() throws Exception {
        ModelViewState view = game.state(ModelViewState.class);
        Vec3d pos = game.call(() -> game.state(AvatarState.class).createPositionReference().get());
        EntityData ed = game.world.getEntityData();
        EntityId parent = ed.createEntity();
        ed.setComponents(parent, new BodyPosition(pos.add(0, 0, 4), new Quatd(), null, true), new ShapeInfo("cart", 1));
        EntityId child = ed.createEntity();
        // The child's position (0,1,0) is relative to the parent, because its BodyPosition names
        // the parent.
        ed.setComponents(child, new BodyPosition(new Vec3d(0, 1, 0), new Quatd(), parent, true), new ShapeInfo("box", 1));
        game.waitFor("child on parent", () -> view.getModel(child) != null && view.getModel(parent) != null
                                              && view.getModel(child).getParent() == view.getModel(parent));
        Spatial before = game.call(() -> view.getModel(child));
        // A new ShapeInfo gives the child a new model spatial. The wait compares identity with the
        // old one, and then the new spatial must also sit under the parent's model.
        ed.setComponent(child, new ShapeInfo("crate", 1));
        game.waitFor("reshaped", () -> view.getModel(child) != before);
        game.frames();
        assertSame(game.call(() -> view.getModel(parent)), game.call(() -> view.getModel(child).getParent()));
    }

    @Test
    public void nearSoundPlaysAndChangedSoundReplacesItsAudio() throws Exception {
        Vec3d pos = game.call(() -> game.state(AvatarState.class).createPositionReference().get());
        EntityData ed = game.world.getEntityData();
        // Passing true creates the string id if it does not exist yet; SoundInfo refers to the
        // sound by that id.
        int sound = ed.getStrings().getStringId("Sounds/Ambient/Fire_Logs_Burning_in_Grate_3.ogg", true);
        EntityId fire = object(pos.add(0, 0, 2), new SoundInfo(sound, 1, true, 0));
        object(pos.add(2000, 0, 2000), new SoundInfo(sound, 1, true, 0));
        Node root = (Node)game.app.getRootNode().getChild("soundRoot");
        // After one sound starts, the extra frames let the far sound show up if it would, before
        // the count of 1 is checked.
        game.waitFor("playing", () -> root.getQuantity() > 0);
        // Only the sound near the avatar plays
        game.frames();
        assertEquals(1, game.call(() -> root.getQuantity()));
        Spatial before = game.call(() -> root.getChild(0));
        ed.setComponent(fire, new SoundInfo(sound, 0.5, true, 0));
        // A changed SoundInfo must replace the AudioNode rather than add a second one, so the root
        // still holds exactly one child.
        game.waitFor("replaced", () -> InGame.find(root, AudioNode.class, a -> a != before).size() == 1);
        assertEquals(1, game.call(() -> root.getQuantity()));
    }

    @Test
    public void digAndPlaceChangeCellAndLeaf() throws Exception {
        AvatarState avatar = game.state(AvatarState.class);
        World world = game.session().getWorld();
        // Look down at the ground
        game.run(() -> avatar.valueActive(AvatarState.F_Y_LOOK, -0.4, 0));
        // The look change takes effect over frames, so the test waits until a pick within 10 hits
        // a block.
        game.waitFor("ground", () -> avatar.pick(10).hasNext());
        Node leaf = leafNode(game.call(() -> avatar.pick(10).next().getBlock()));
        // The baseline is captured only once the leaf has a blocks child, so the later identity
        // check detects a real redraw.
        game.waitFor("leaf drawn", () -> leaf.getChild("blocks") != null);
        Spatial before = leaf.getChild("blocks");

        // Pick and dig in the same frame, so the avatar can't move in between; the forced view
        // update drops the manipulator's pending background pick, so it picks the same block now
        Vec3i loc = game.call(() -> {
            avatar.updateView(true);
            Vec3i block = avatar.pick(10).next().getBlock();
            avatar.valueChanged(AvatarState.F_PRIMARY, InputState.Positive, 0);
            avatar.valueChanged(AvatarState.F_PRIMARY, InputState.Off, 0);
            return block;
        });
        // The world cell is read at the block's center; type 0 means the dig emptied it.
        assertEquals(0, MaskUtils.getType(world.getWorldCell(center(loc))));
        game.waitFor("leaf redrawn after dig", () -> leaf.getChild("blocks") != before);

        // Placing fills the cell in front of the face that is hit now
        int type = game.state(BlockTypeSelectionState.class).getSelectedType();
        // Each leaf's blocks child is recorded before placing, because the placed block may lie in
        // a different leaf from the dug one.
        Map<Spatial, Spatial> drawn = new HashMap<>();
        Vec3i placed = game.call(() -> {
            for( Spatial s : ((Node)game.app.getRootNode().getChild("worldRoot")).getChildren() ) {
                drawn.put(s, ((Node)s).getChild("blocks"));
            }
            avatar.updateView(true);
            BlockIterator.Intersection next = avatar.pick(10).next();
            avatar.valueChanged(AvatarState.F_ALTERNATE, InputState.Positive, 0);
            avatar.valueChanged(AvatarState.F_ALTERNATE, InputState.Off, 0);
            // The placed cell is the hit block moved one step along the hit face's normal.
            return next.getBlock().add(next.getNormal().toVec3i());
        });
        Node placedLeaf = leafNode(placed);
        assertEquals(type, MaskUtils.getType(world.getWorldCell(center(placed))));
        game.waitFor("leaf redrawn after place", () -> placedLeaf.getChild("blocks") != drawn.get(placedLeaf));
    }

    @Test
    public void gameMenuResumesAndLeaves() throws Exception {
        // While the game menu is open the cursor must be visible; Resume must both close the menu
        // and hide the cursor.
        escape();
        assertTrue(game.state(InGameMenuState.class).isEnabled());
        assertTrue(game.app.getInputManager().isCursorVisible());
        game.click("Resume");
        assertFalse(game.state(InGameMenuState.class).isEnabled());
        assertFalse(game.app.getInputManager().isCursorVisible());

        escape();
        game.click("Leave World");
        // Leaving the world must remove the session and avatar states entirely.
        game.waitFor("session gone", () -> game.state(GameSessionState.class) == null
                                            && game.state(AvatarState.class) == null);
    }

    @Test
    public void echoCommandShowsItsOutput() throws Exception {
        game.run(() -> game.state(CommandConsoleState.class).getCommandEntry().runCommand("/echo hello there"));
        // The echo output arrives after the command runs. The loop steps frames up to 100 times
        // until the text appears, and the assert after it reports the failure.
        for( int i = 0; i < 100 && !game.texts().contains("hello there"); i++ ) {
            game.frames();
        }
        assertTrue(game.texts().contains("hello there"));
    }

    /** Esc as the input mapper gets it from jME. */
    private void escape() throws Exception {
        InputMapper input = GuiGlobals.getInstance().getInputMapper();
        // A press followed by a release, each with no character. Both are needed for the mapper to
        // see a complete key stroke, and the frames then let the menu react.
        game.run(() -> input.onKeyEvent(new KeyInputEvent(KeyInput.KEY_ESCAPE, '\0', true, false)));
        game.run(() -> input.onKeyEvent(new KeyInputEvent(KeyInput.KEY_ESCAPE, '\0', false, false)));
        game.frames();
    }

    private Node leafNode( Vec3i block ) throws Exception {
        // The leaf's origin is made relative to the origin of the avatar's physics-grid cell. Leaf
        // nodes under worldRoot sit at that offset, so a match on local translation finds the
        // leaf. The result is null when the leaf is not drawn.
        Vec3i origin = LeafId.fromWorld(block).getWorld(null);
        Vec3d pos = game.state(AvatarState.class).createPositionReference().get();
        Vec3i rel = origin.subtract(GameConstants.PHYSICS_GRID.cellToWorld(GameConstants.PHYSICS_GRID.worldToCell(pos)));
        return game.call(() -> {
            for( Spatial s : ((Node)game.app.getRootNode().getChild("worldRoot")).getChildren() ) {
                if( s.getLocalTranslation().equals(rel.toVector3f()) ) {
                    return (Node)s;
                }
            }
            return null;
        });
    }

    /** A static object at the location, with a one-block shape and the given components. */
    private EntityId object( Vec3d loc, EntityComponent... more ) {
        EntityData ed = game.world.getEntityData();
        EntityId id = ed.createEntity();
        ed.setComponents(id, new SpawnPosition(GameConstants.PHYSICS_GRID, loc, new Quatd()), new ShapeInfo("box", 1));
        // The extra components are set after the spawn position and shape; with none given, this
        // call sets nothing more.
        ed.setComponents(id, more);
        return id;
    }

    private static LargeGridCell largeCell( Vec3d loc ) {
        Grid grid = GameConstants.LARGE_OBJECT_GRID;
        Vec3i cell = grid.worldToCell(loc);
        // The large cell keeps the x and z of the position's cell, with y set to 0.
        return new LargeGridCell(grid.cellToId(cell.x, 0, cell.z));
    }

    private static Vec3d center( Vec3i block ) {
        // For example, block (3,4,5) gives (3.5,4.5,5.5). Reading at the center hits that block
        // rather than a neighbour across a boundary.
        return block.toVec3d().add(0.5, 0.5, 0.5);
    }
}
