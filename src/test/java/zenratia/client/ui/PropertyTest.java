/*
 * Checks that the deed each new character starts with can be placed and retrieved from the player
 * menu's property screen, watching the world's entity data for its ClaimArea component to appear
 * and then go. select opens the menu, clicks "Property", waits for the named entry and selects the
 * first row of a one-row list, so it needs the player to have exactly one property listed.
 */
package zenratia.client.ui;

import java.io.File;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.lemur.ListBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenratia.es.ClaimArea;
import zenratia.es.OwnedBy;

import static org.junit.jupiter.api.Assertions.*;

/**
 *  J23: the player's property is placed and retrieved from the property screen.
 */
public class PropertyTest {

    @TempDir
    File dir;

    private void select( InGame g, String name ) throws Exception {
        g.run(() -> g.session().togglePlayerMenu());
        g.frames();
        g.click("Property");
        g.waitShown(name);
        // The property list is found as the only shown ListBox holding exactly one entry.
        ListBox<?> list = g.shown(ListBox.class, l -> l.getModel().size() == 1).get(0);
        g.run(() -> list.getSelectionModel().setSelection(0));
        g.frames();
    }

    @Test
    public void placeAndRetrieve() throws Exception {
        try( InGame g = new InGame(dir) ) {
            EntityData ed = g.world.getEntityData();
            // The deed that each new character starts with
            EntityId home = ed.findEntity(Filters.fieldEquals(OwnedBy.class, "owner", g.avatar), OwnedBy.class);

            select(g, "Home");
            g.click("Place Property");
            // Placing is confirmed by the server-side entity gaining a ClaimArea, and it also
            // closes the player menu.
            g.waitFor("placed", () -> ed.getComponent(home, ClaimArea.class) != null);
            assertFalse(g.call(() -> g.state(PlayerMenuState.class).isEnabled()));

            select(g, "Home");
            g.waitShown("Retrieve Property");
            g.click("Retrieve Property");
            // Retrieval asks for confirmation first.
            g.click("Yes");
            g.waitFor("retrieved", () -> ed.getComponent(home, ClaimArea.class) == null);
            // Once the property is retrieved, the screen offers placing it again.
            g.waitShown("Place Property");
        }
    }
}
