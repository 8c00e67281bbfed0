package zenratia.client.view;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import com.jme3.input.KeyInput;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;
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

import static org.junit.jupiter.api.Assertions.*;

/**
 *  J12/J15-J18/J27 in a headless client in a world: the view states the
 *  session attaches, digging and placing a block, the game menu and the
 *  /echo command.
 */
public class InGameViewTest {

    @TempDir
    File dir;

    private InGame game;

    @BeforeEach
    public void setUp() throws Exception {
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
            assertTrue(game.state(type) != null && game.state(type).isInitialized(), "Not attached:" + type);
        }
        AvatarState avatar = game.state(AvatarState.class);
        assertEquals(game.avatar, avatar.getAvatarId());
        // The world's leaves around the avatar get drawn
        game.waitFor("leaves", () -> ((Node)game.app.getRootNode().getChild("worldRoot"))
                                        .getChild("blocks") != null);
    }

    @Test
    public void digAndPlaceChangeCellAndLeaf() throws Exception {
        AvatarState avatar = game.state(AvatarState.class);
        World world = game.session().getWorld();
        // Look down at the ground
        game.run(() -> avatar.valueActive(AvatarState.F_Y_LOOK, -0.4, 0));
        game.waitFor("ground", () -> avatar.pick(10).hasNext());
        Node leaf = leafNode(game.call(() -> avatar.pick(10).next().getBlock()));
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
        assertEquals(0, MaskUtils.getType(world.getWorldCell(center(loc))));
        game.waitFor("leaf redrawn after dig", () -> leaf.getChild("blocks") != before);

        // Placing fills the cell in front of the face that is hit now
        int type = game.state(BlockTypeSelectionState.class).getSelectedType();
        Map<Spatial, Spatial> drawn = new HashMap<>();
        Vec3i placed = game.call(() -> {
            for( Spatial s : ((Node)game.app.getRootNode().getChild("worldRoot")).getChildren() ) {
                drawn.put(s, ((Node)s).getChild("blocks"));
            }
            avatar.updateView(true);
            BlockIterator.Intersection next = avatar.pick(10).next();
            avatar.valueChanged(AvatarState.F_ALTERNATE, InputState.Positive, 0);
            avatar.valueChanged(AvatarState.F_ALTERNATE, InputState.Off, 0);
            return next.getBlock().add(next.getNormal().toVec3i());
        });
        Node placedLeaf = leafNode(placed);
        assertEquals(type, MaskUtils.getType(world.getWorldCell(center(placed))));
        game.waitFor("leaf redrawn after place", () -> placedLeaf.getChild("blocks") != drawn.get(placedLeaf));
    }

    @Test
    public void gameMenuResumesAndLeaves() throws Exception {
        escape();
        assertTrue(game.state(InGameMenuState.class).isEnabled());
        assertTrue(game.app.getInputManager().isCursorVisible());
        game.click("Resume");
        assertFalse(game.state(InGameMenuState.class).isEnabled());
        assertFalse(game.app.getInputManager().isCursorVisible());

        escape();
        game.click("Leave World");
        game.waitFor("session gone", () -> game.state(GameSessionState.class) == null
                                            && game.state(AvatarState.class) == null);
    }

    @Test
    public void echoCommandShowsItsOutput() throws Exception {
        game.run(() -> game.state(CommandConsoleState.class).getCommandEntry().runCommand("/echo hello there"));
        for( int i = 0; i < 100 && !game.texts().contains("hello there"); i++ ) {
            game.frames();
        }
        assertTrue(game.texts().contains("hello there"));
    }

    /** Esc as the input mapper gets it from jME. */
    private void escape() throws Exception {
        InputMapper input = GuiGlobals.getInstance().getInputMapper();
        game.run(() -> input.onKeyEvent(new KeyInputEvent(KeyInput.KEY_ESCAPE, '\0', true, false)));
        game.run(() -> input.onKeyEvent(new KeyInputEvent(KeyInput.KEY_ESCAPE, '\0', false, false)));
        game.frames();
    }

    private Node leafNode( Vec3i block ) throws Exception {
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

    private static Vec3d center( Vec3i block ) {
        return block.toVec3d().add(0.5, 0.5, 0.5);
    }
}
