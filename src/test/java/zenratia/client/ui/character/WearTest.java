package zenratia.client.ui.character;

import java.io.File;

import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.lemur.ListBox;
import com.simsilica.mblock.CellArray;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenratia.client.ui.InGame;
import zenratia.client.view.ModelViewState;
import zenratia.net.ClothingData;

import static org.junit.jupiter.api.Assertions.*;

/**
 *  J24: a design of the player is worn and removed from the character menu.
 */
public class WearTest {

    @TempDir
    File dir;

    @Test
    public void wearAndRemove() throws Exception {
        try( InGame g = new InGame(dir) ) {
            // The player's model that the menu shows
            g.world.getEntityData().setComponent(g.avatar, new ShapeInfo("test-items/stone.blocks", 0.25));
            g.waitFor("avatar model", () -> g.state(ModelViewState.class).getModel(g.avatar) != null);
            g.session().getGameSession().saveClothingData(new ClothingData(null, "Red Shirt", "Shirt", new CellArray(32)));
            g.run(() -> g.session().togglePlayerMenu());
            g.frames();
            g.click("Character");
            g.waitShown("Red Shirt");
            ListBox<?> designs = g.shown(ListBox.class, l -> l.getModel().size() == 1).get(0);
            ListBox<?> wearing = g.shown(ListBox.class, l -> l != designs).get(0);

            g.run(() -> designs.getSelectionModel().setSelection(0));
            g.click("Wear");
            g.waitFor("worn", () -> wearing.getModel().size() == 1);
            assertEquals("Red Shirt", g.call(() -> wearing.getModel().get(0).toString()));

            g.run(() -> wearing.getSelectionModel().setSelection(0));
            g.click("Remove");
            g.waitFor("removed", () -> wearing.getModel().isEmpty());
        }
    }
}
