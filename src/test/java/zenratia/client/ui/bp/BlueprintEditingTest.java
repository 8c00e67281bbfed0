package zenratia.client.ui.bp;

import java.io.File;

import com.jme3.input.KeyInput;
import com.jme3.input.MouseInput;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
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

import static org.junit.jupiter.api.Assertions.*;

/**
 *  J25 through the player menu's blueprint selector and editor.
 */
public class BlueprintEditingTest {

    @TempDir
    File dir;

    private int dirt = BlockTypeIndex.findType(new BlockName("dirt", "cube"));

    private BlueprintEditorState newBlueprint( InGame g, String name ) throws Exception {
        g.run(() -> g.session().togglePlayerMenu());
        g.frames();
        g.click("Blueprints");
        g.click("New Blueprint");
        BlueprintEditorState editor = g.state(BlueprintEditorState.class);
        assertTrue(g.call(editor::isEnabled));
        TextField field = g.shown(TextField.class, t -> "New Blueprint".equals(t.getText())).get(0);
        g.run(() -> field.setText(name));
        return editor;
    }

    /** Right-clicks the floor of the build area at the cell. */
    private void place( InGame g, Vec3i cell ) throws Exception {
        Vector2f pos = g.call(() -> {
            BuildArea area = InGame.find(g.state(PerspectiveGuiState.class).getRoot(), BuildArea.class, a -> true).get(0);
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
                assertEquals(new Vec3i(2, 0, 3), info.getOffset());
                return g.session().getGameSession().getCellArray(
                        CellArrayId.fromFileName(e.get(ShapeInfo.class).getShapeName(ed)));
            }
        }
        return fail("Not saved:" + name);
    }

    @Test
    public void placedUndoneRedoneAndSavedShowsInSelector() throws Exception {
        try( InGame g = new InGame(dir) ) {
            BlueprintEditorState editor = newBlueprint(g, "Tower");
            place(g, new Vec3i(2, 0, 3));
            g.frames();
            assertTrue(g.texts().contains("Total Edits:1"));
            g.key(KeyInput.KEY_LCONTROL, KeyInput.KEY_Z);
            assertTrue(g.texts().contains("Total Edits:0"));
            g.key(KeyInput.KEY_LCONTROL, KeyInput.KEY_Y);
            assertTrue(g.texts().contains("Total Edits:1"));

            g.click("Save Blueprint");
            CellArray cells = saved(g, "Tower");
            assertFalse(g.call(editor::isEnabled));
            assertEquals(dirt, MaskUtils.getType(cells.getCell(0, 0, 0)));
        }
    }

    @Test
    public void exportThenImport() throws Exception {
        File file = new File("blueprints", "Pillar-Object.blocks");
        try( InGame g = new InGame(dir) ) {
            BlueprintEditorState editor = newBlueprint(g, "Pillar");
            place(g, new Vec3i(2, 0, 3));
            g.frames();
            g.key(0, KeyInput.KEY_X);
            assertTrue(file.exists());
            assertEquals(dirt, MaskUtils.getType(BlocksFileFormat.readBlocks(file, false).cells.getCell(2, 0, 3)));

            g.key(KeyInput.KEY_LCONTROL, KeyInput.KEY_Z);
            assertTrue(g.texts().contains("Total Edits:0"));
            g.key(KeyInput.KEY_LCONTROL, KeyInput.KEY_X);
            assertTrue(g.texts().contains("Blueprint File Selector"));
            ListBox<?> list = g.shown(ListBox.class, l -> l.getModel().contains(file)).get(0);
            g.run(() -> list.getSelectionModel().setSelection(list.getModel().indexOf(file)));
            g.click("Select");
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
}
