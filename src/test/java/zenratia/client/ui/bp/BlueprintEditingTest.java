/*
 * Drives the blueprint editor through the player menu. newBlueprint opens the menu, starts a new
 * blueprint and renames it; place right-clicks a build-area cell at its screen position from the
 * GUI camera; saved finds the BlueprintInfo entity by name and loads its cells through the game
 * session. The tests cover the undo and redo counters, exporting to and importing from a file
 * under "blueprints", taking focus from the name field, the order in which keys are released,
 * carved and uncarved saves, a blueprint without cell data, and which side of the build area's
 * pieces rays hit.
 */
package zenratia.client.ui.bp;

import java.io.File;

import com.jme3.collision.CollisionResults;
import com.jme3.input.KeyInput;
import com.jme3.input.MouseInput;
import com.jme3.math.Ray;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.TextField;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mblock.io.BlocksFileFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenratia.client.PerspectiveGuiState;
import zenratia.client.ui.InGame;
import zenratia.es.BlueprintInfo;
import zenratia.es.ObjectName;
import zenratia.net.BlueprintData;

import static org.junit.jupiter.api.Assertions.*;

/**
 *  J25 through the player menu's blueprint selector and editor.
 */
public class BlueprintEditingTest {

    @TempDir
    File dir;

    /**
     * The block type that the tests expect a placed cell to hold.
     */
    private int dirt = BlockTypeIndex.findType(new BlockName("dirt", "cube"));

    private BlueprintEditorState newBlueprint( InGame g, String name ) throws Exception {
        g.run(() -> g.session().togglePlayerMenu());
        g.frames();
        g.click("Blueprints");
        g.click("New Blueprint");
        BlueprintEditorState editor = g.state(BlueprintEditorState.class);
        assertTrue(g.call(editor::isEnabled));
        // A fresh blueprint's name field starts with the text "New Blueprint", which is how the
        // field is found before it is renamed.
        TextField field = g.shown(TextField.class, t -> "New Blueprint".equals(t.getText())).get(0);
        g.run(() -> field.setText(name));
        return editor;
    }

    /** Right-clicks the floor of the build area at the cell. */
    private void place( InGame g, Vec3i cell ) throws Exception {
        Vector2f pos = g.call(() -> {
            BuildArea area = InGame.find(g.state(PerspectiveGuiState.class).getRoot(), BuildArea.class, a -> true).get(0);
            // (0.5, 0, 0.5) aims at the middle of the cell's floor rather than at its corner.
            Vector3f world = area.localToWorld(area.getCellLocation(cell, new Vector3f(0.5f, 0, 0.5f)), null);
            Vector3f screen = g.state(PerspectiveGuiState.class).getGuiCamera().getScreenCoordinates(world);
            return new Vector2f(screen.x, screen.y);
        });
        g.mouseTo(pos);
        g.mouseButton(MouseInput.BUTTON_RIGHT, true);
        g.mouseButton(MouseInput.BUTTON_RIGHT, false);
    }

    /** The cells of the saved blueprint with the name, as the server keeps them. */
    private CellArray saved( InGame g, String name ) throws Exception {
        EntityData ed = g.world.getEntityData();
        g.waitShown(name);
        for( Entity e : ed.getEntities(BlueprintInfo.class, ShapeInfo.class) ) {
            BlueprintInfo info = e.get(BlueprintInfo.class);
            if( name.equals(info.getName()) ) {
                // Each test places at cell (2, 0, 3), so the saved blueprint keeps that cell as
                // its offset and its own cell (0, 0, 0) holds the block.
                assertEquals(new Vec3i(2, 0, 3), info.getOffset());
                return g.session().getGameSession().getCellArray(
                        CellArrayId.fromFileName(e.get(ShapeInfo.class).getShapeName(ed)));
            }
        }
        // fail always throws; the return only satisfies the method's return type.
        return fail("Not saved:" + name);
    }

    @Test
    public void placedUndoneRedoneAndSavedShowsInSelector() throws Exception {
        try( InGame g = new InGame(dir) ) {
            BlueprintEditorState editor = newBlueprint(g, "Tower");
            place(g, new Vec3i(2, 0, 3));
            g.frames();
            assertTrue(g.texts().contains("Total Edits:1"));
            // Ctrl+Z undoes the one edit and Ctrl+Y redoes it, and the edit counter follows each
            // step.
            g.key(KeyInput.KEY_LCONTROL, KeyInput.KEY_Z);
            assertTrue(g.texts().contains("Total Edits:0"));
            g.key(KeyInput.KEY_LCONTROL, KeyInput.KEY_Y);
            assertTrue(g.texts().contains("Total Edits:1"));

            g.click("Save Blueprint");
            CellArray cells = saved(g, "Tower");
            // Saving closes the editor.
            assertFalse(g.call(editor::isEnabled));
            assertEquals(dirt, MaskUtils.getType(cells.getCell(0, 0, 0)));
        }
    }

    @Test
    public void exportThenImport() throws Exception {
        // A relative path, so the file lands under the working directory; the finally block
        // removes it and then its directory, which File.delete only does when the directory is
        // empty.
        File file = new File("blueprints", "Pillar-Object.blocks");
        try( InGame g = new InGame(dir) ) {
            BlueprintEditorState editor = newBlueprint(g, "Pillar");
            place(g, new Vec3i(2, 0, 3));
            g.frames();
            // X alone exports, and the exported file keeps the build-area coordinates, so the
            // block sits at (2, 0, 3) rather than at the origin.
            g.key(0, KeyInput.KEY_X);
            assertTrue(file.exists());
            assertEquals(dirt, MaskUtils.getType(BlocksFileFormat.readBlocks(file, false).cells.getCell(2, 0, 3)));

            g.key(KeyInput.KEY_LCONTROL, KeyInput.KEY_Z);
            assertTrue(g.texts().contains("Total Edits:0"));
            // Ctrl+X opens the file selector for import instead of exporting.
            g.key(KeyInput.KEY_LCONTROL, KeyInput.KEY_X);
            assertTrue(g.texts().contains("Blueprint File Selector"));
            ListBox<?> list = g.shown(ListBox.class, l -> l.getModel().contains(file)).get(0);
            // The exported file is picked from the selector's list by its index.
            g.run(() -> list.getSelectionModel().setSelection(list.getModel().indexOf(file)));
            g.click("Select");
            // Importing brings the undone edit back.
            assertTrue(g.texts().contains("Total Edits:1"));

            g.click("Save Blueprint");
            assertEquals(dirt, MaskUtils.getType(saved(g, "Pillar").getCell(0, 0, 0)));
        } finally {
            file.delete();
            file.getParentFile().delete();
        }
    }

    @Test
    public void clickInBuildAreaTakesKeysFromNameField() throws Exception {
        try( InGame g = new InGame(dir) ) {
            newBlueprint(g, "Hut");
            TextField field = g.shown(TextField.class, t -> "Hut".equals(t.getText())).get(0);
            // Focus is put on the name field first, so the Ctrl+Z below only reaches the editor if
            // the click in the build area takes the keys away from the field.
            g.run(() -> GuiGlobals.getInstance().requestFocus(field));
            place(g, new Vec3i(2, 0, 3));
            g.key(KeyInput.KEY_LCONTROL, KeyInput.KEY_Z);
            assertTrue(g.texts().contains("Total Edits:0"));
        }
    }

    @Test
    public void controlLetGoFirstImportsWithoutExport() throws Exception {
        File file = new File("blueprints", "Shed-Object.blocks");
        try( InGame g = new InGame(dir) ) {
            newBlueprint(g, "Shed");
            // Ctrl is let go before X, and this order must still open the import selector without
            // writing an export file.
            g.keyEvent(KeyInput.KEY_LCONTROL, true);
            g.keyEvent(KeyInput.KEY_X, true);
            g.keyEvent(KeyInput.KEY_LCONTROL, false);
            g.keyEvent(KeyInput.KEY_X, false);
            assertTrue(g.texts().contains("Blueprint File Selector"));
            assertFalse(file.exists());
        } finally {
            file.delete();
            file.getParentFile().delete();
        }
    }

    /** Selects the only blueprint in the selector's list and clicks the button. */
    private void selectAndClick( InGame g, String button ) throws Exception {
        ListBox<?> list = g.shown(ListBox.class, l -> l.getModel().size() == 1).get(0);
        g.run(() -> list.getSelectionModel().setSelection(0));
        g.frames();
        g.click(button);
    }

    @Test
    public void uncarvedSaveOfCarvedBlueprintEditsUncarved() throws Exception {
        try( InGame g = new InGame(dir) ) {
            BlueprintEditorState editor = newBlueprint(g, "Arch");
            place(g, new Vec3i(2, 0, 3));
            // Turning on carved materials before saving makes the blueprint carved.
            g.click("Carved Materials");
            g.click("Save Blueprint");
            saved(g, "Arch");
            selectAndClick(g, "Edit Blueprint");
            // Reopening from the selector restores the carved setting.
            assertTrue(g.call(editor::isCarved));

            g.click("Carved Materials");
            g.click("Save Blueprint");
            EntityData ed = g.session().getEntityData();
            // The null filter matches any BlueprintInfo entity; only the one blueprint exists
            // here.
            EntityId arch = g.world.getEntityData().findEntity(null, BlueprintInfo.class);
            // Carved shape names start with "c_"; the wait lasts until the session's entity data
            // shows the shape saved without carving.
            g.waitFor("uncarved shape", () -> !ed.getComponent(arch, ShapeInfo.class).getShapeName(ed).startsWith("c_"));
            g.frames();
            selectAndClick(g, "Edit Blueprint");
            assertFalse(g.call(editor::isCarved));
        }
    }

    @Test
    public void blueprintWithoutCellDataIsNotEdited() throws Exception {
        try( InGame g = new InGame(dir) ) {
            EntityData ed = g.world.getEntityData();
            EntityId rock = ed.createEntity();
            // Its shape is "rock" instead of a saved cell array, so the blueprint has no cell data
            // to edit.
            ed.setComponents(rock, new BlueprintInfo(g.avatar, "Rock", new Vec3i()),
                             new ObjectName(ed, "Rock"), new ShapeInfo("rock", 0.25));
            g.run(() -> g.session().togglePlayerMenu());
            g.frames();
            g.click("Blueprints");
            g.waitShown("Rock");
            selectAndClick(g, "Copy Blueprint");
            assertTrue(g.texts().contains("Selected blueprint has no cell data."));
            assertTrue(g.texts().contains("Your Blueprints:"));

            BlueprintEditorState editor = g.state(BlueprintEditorState.class);
            // Calling editBlueprint twice with data that has no cells must still leave the editor
            // disabled.
            BlueprintData data = new BlueprintData(null, "Rock", "Rock", 0.25, new Vec3i(), null, false);
            g.run(() -> editor.editBlueprint(data));
            g.run(() -> editor.editBlueprint(data));
            assertFalse(g.call(editor::isEnabled));
        }
    }

    /** Rays from inside the build area hit its floor and walls, rays from behind them don't. */
    @Test
    public void buildAreaIsHitFromTheFrontOnly() throws Exception {
        try( InGame g = new InGame(dir) ) {
            newBlueprint(g, "Frame");
            int[] hits = g.call(() -> {
                BuildArea area = InGame.find(g.state(PerspectiveGuiState.class).getRoot(), BuildArea.class, a -> true).get(0);
                int[] result = new int[2];
                for( Geometry geom : InGame.find(area, Geometry.class, x -> x.getName().startsWith("platform.")) ) {
                    // The local point (5, 5, 0) is used as the middle of each platform piece, and
                    // the normal is its local +Z turned into world space.
                    Vector3f center = geom.localToWorld(new Vector3f(5, 5, 0), null);
                    Vector3f normal = geom.getWorldRotation().mult(Vector3f.UNIT_Z);
                    // The first ray starts 10 units in front of the piece and points back at it;
                    // the second starts 10 units behind it and points forward.
                    result[0] += geom.collideWith(new Ray(center.add(normal.mult(10)), normal.negate()), new CollisionResults());
                    result[1] += geom.collideWith(new Ray(center.subtract(normal.mult(10)), normal), new CollisionResults());
                }
                return result;
            });
            // Five platform pieces are each hit once from the front and never from behind.
            assertArrayEquals(new int[] { 5, 0 }, hits);
        }
    }
}
