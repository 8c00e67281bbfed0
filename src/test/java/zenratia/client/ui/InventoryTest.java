package zenratia.client.ui;

import java.io.File;

import com.jme3.bounding.BoundingBox;
import com.jme3.input.KeyInput;
import com.jme3.input.MouseInput;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mathd.Vec3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenratia.client.PerspectiveGuiState;
import zenratia.es.ContainedIn;
import zenratia.es.ObjectName;
import zenratia.es.ObjectVolume;

import static org.junit.jupiter.api.Assertions.*;

/**
 *  J22: an item dragged to another slot of the player's bag is dropped there;
 *  an item's context menu shows over the open inventory; an item's model fits
 *  its slots and its outline leaves with it.
 */
public class InventoryTest {

    @TempDir
    File dir;

    /**
     * The stone must end up in slot (4, 3) of the same bag, so a drop that moved it to another
     * container or left it in place fails.
     */
    @Test
    public void dropSendsTargetSlot() throws Exception {
        try( InGame g = new InGame(dir) ) {
            EntityData ed = g.world.getEntityData();
            // The bag that each new character starts with and its stone in slot (0, 0)
            EntityId bag = ed.findEntity(Filters.fieldEquals(ContainedIn.class, "container", g.avatar), ContainedIn.class);
            // Only the x of 0 is checked, so this relies on the stone being the bag's one item in
            // column 0.
            EntityId stone = ed.findEntities(Filters.fieldEquals(ContainedIn.class, "container", bag), ContainedIn.class)
                               .stream().filter(id -> ed.getComponent(id, ContainedIn.class).getX() == 0).findFirst().get();

            // Drag from the stone's first slot to slot (4, 3)
            Grid grid = openBag(g);
            Vector2f from = g.call(() -> slot(g, grid, 0, 0));
            Vector2f to = g.call(() -> slot(g, grid, 4, 3));
            // A 10 pixel step along the drag direction: the first move leaves the press point by
            // it, and the release comes the same distance past the middle of slot (4, 3).
            Vector2f step = to.subtract(from).normalizeLocal().multLocal(10);
            g.mouseTo(from);
            g.mouseButton(MouseInput.BUTTON_LEFT, true);
            g.mouseTo(from.add(step));
            g.mouseTo(to.add(step));
            g.mouseButton(MouseInput.BUTTON_LEFT, false);

            // The slot change arrives through the entity data rather than at once after the
            // release, so it is polled.
            g.waitFor("dropped", () -> {
                ContainedIn in = ed.getComponent(stone, ContainedIn.class);
                return in.getX() == 4 && in.getY() == 3;
            });
            // The container is unchanged, so the move stayed within the bag.
            assertEquals(bag, ed.getComponent(stone, ContainedIn.class).getContainer());
            g.run(() -> g.state(ContainerViewState.class).setEnabled(false));
        }
    }

    @Test
    public void contextMenuKeepsInventoryOpen() throws Exception {
        try( InGame g = new InGame(dir) ) {
            Grid grid = openBag(g);
            g.mouseTo(g.call(() -> slot(g, grid, 0, 0)));
            rightClick(g);
            g.waitShown("Look");
            // Opening the menu must not close the inventory.
            assertTrue(g.call(() -> g.state(ContainerViewState.class).isEnabled()));

            // An option runs and its menu goes; the inventory stays
            g.click("Look");
            assertFalse(g.texts().contains("Look"));
            assertTrue(g.call(() -> g.state(ContainerViewState.class).isEnabled()));

            // Esc closes the menu and the inventory together
            rightClick(g);
            g.waitShown("Look");
            g.key(0, KeyInput.KEY_ESCAPE);
            assertFalse(g.texts().contains("Look"));
            assertFalse(g.call(() -> g.state(ContainerViewState.class).isEnabled()));
        }
    }

    @Test
    public void itemsFitAndLeaveTheirSlots() throws Exception {
        try( InGame g = new InGame(dir) ) {
            EntityData ed = g.world.getEntityData();
            EntityId bag = ed.findEntity(Filters.fieldEquals(ContainedIn.class, "container", g.avatar), ContainedIn.class);
            // A tray twice as long along x as along y
            EntityId tray = ed.createEntity();
            ed.setComponents(tray, new ContainedIn(bag, 0, 3), new ShapeInfo("test-items/bag-notop.blocks", 0.05),
                             new ObjectName(ed, "Tray"), new ObjectVolume(new Vec3d(0.2, 0.1, 0.05)));
            Grid grid = openBag(g);
            // The view is picked by its item type spanning 4 slots along y.
            ItemView view = g.call(() -> InGame.find(grid, ItemView.class, v -> v.getItemType().getYSlots() == 4).get(0));
            BoundingBox model = g.call(() -> (BoundingBox)view.getModel().getWorldBound());
            float scale = g.call(() -> view.getWorldScale().x);
            // Extents are half sizes, so they are doubled before the comparison with the slot
            // area. The item size is in the view's own units and is scaled to world units, with
            // the x scale used for both axes.
            assertTrue(model.getXExtent() * 2 <= view.getItemSize().x * scale
                       && model.getYExtent() * 2 <= view.getItemSize().y * scale, "model:" + model + " slots:" + view.getItemSize());

            // An item taken out of the bag takes its outline along
            ed.removeEntity(tray);
            // Removal reaches the view through the entity data, so this waits for the view to be
            // detached.
            g.waitFor("tray gone", () -> view.getParent() == null);
            // Exactly two outlines remain in the grid; one left behind by the tray would make it
            // three.
            assertEquals(2, g.call(() -> InGame.find(grid, Geometry.class, b -> "item back".equals(b.getName())).size()));
        }
    }

    /** Opens the inventory (I) and returns the grid of the player's bag. */
    private static Grid openBag( InGame g ) throws Exception {
        g.run(() -> g.session().toggleInventory());
        g.waitFor("bag shown", () -> !InGame.find(g.state(PerspectiveGuiState.class).getRoot(), Grid.class, x -> true).isEmpty());
        // Runs frames after the grid appears, so that positions computed from it come from an
        // updated scene.
        g.frames();
        // Takes the first grid under the GUI root as the player's bag.
        return g.call(() -> InGame.find(g.state(PerspectiveGuiState.class).getRoot(), Grid.class, x -> true).get(0));
    }

    private static void rightClick( InGame g ) throws Exception {
        g.mouseButton(MouseInput.BUTTON_RIGHT, true);
        g.mouseButton(MouseInput.BUTTON_RIGHT, false);
    }

    /** The screen location of the middle of the grid's slot. */
    private static Vector2f slot( InGame g, Grid grid, int x, int y ) {
        // Slots are 5 units square, and y grows downward in grid space. Slot (4, 3) has its middle
        // at (22.5, -17.5).
        Vector3f world = grid.localToWorld(new Vector3f(x * 5 + 2.5f, -(y * 5 + 2.5f), 0), null);
        Vector3f screen = g.state(PerspectiveGuiState.class).getGuiCamera().getScreenCoordinates(world);
        return new Vector2f(screen.x, screen.y);
    }
}
