/*
 * Runs a headless client through two menu flows. In wearAndRemove, a one-cell design is saved
 * through the game session, worn from the Character page with the Wear button, and then removed
 * with Remove. Each step is checked in the wearing list and in the alpha of the avatar's Body
 * texture. In paletteChoiceIsPublished, a fabric and a shape are set by index on a new clothing
 * design. The test then checks that references taken beforehand return the matching index entries.
 * UI state is changed through g.run, read through g.call, and polled with g.waitFor.
 */
package zenratia.client.ui.character;

import java.io.File;

import com.jme3.material.MatParamTexture;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.texture.image.ImageRaster;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mblock.CellArray;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenratia.client.ui.InGame;
import zenratia.client.ui.clothing.FabricTypeSelector;
import zenratia.client.ui.clothing.SwatchShapeSelector;
import zenratia.client.view.ModelViewState;
import zenratia.fabric.FabricTypeIndex;
import zenratia.fabric.FabricUtils;
import zenratia.fabric.SwatchShapeIndex;
import zenratia.net.ClothingData;

import static org.junit.jupiter.api.Assertions.*;

/**
 *  J24: a design of the player is worn and removed from the character menu,
 *  and its swatches go on and off the character's model.  J26: the designer's
 *  palette.
 */
public class WearTest {

    @TempDir
    File dir;

    @Test
    public void wearAndRemove() throws Exception {
        try( InGame g = new InGame(dir) ) {
            // Waiting for the model first matters because swatchShown casts it to Node and reads
            // its Body child; a null model would fail there, not in the wait.
            g.waitFor("avatar model", () -> g.state(ModelViewState.class).getModel(g.avatar) != null);
            CellArray shirt = new CellArray(32);
            shirt.setCell(0, 0, 0, FabricUtils.toCell(0, 3));    // a whole square of blue linen
            g.session().getGameSession().saveClothingData(new ClothingData(null, "Red Shirt", "Shirt", shirt));
            g.run(() -> g.session().togglePlayerMenu());
            g.frames();
            g.click("Character");
            g.waitShown("Red Shirt");
            // The designs list is the only shown ListBox holding exactly one entry. The wearing
            // list is then any other ListBox, which works because it is still empty at this point.
            ListBox<?> designs = g.shown(ListBox.class, l -> l.getModel().size() == 1).get(0);
            ListBox<?> wearing = g.shown(ListBox.class, l -> l != designs).get(0);

            // A design must be selected before Wear is clicked, or there is nothing to wear.
            g.run(() -> designs.getSelectionModel().setSelection(0));
            g.click("Wear");
            // Wearing is checked in two places: the list entry's text, and then the texture on the
            // model, which may update later.
            g.waitFor("worn", () -> wearing.getModel().size() == 1);
            assertEquals("Red Shirt", g.call(() -> wearing.getModel().get(0).toString()));
            g.waitFor("swatch on the model", () -> swatchShown(g));

            g.run(() -> wearing.getSelectionModel().setSelection(0));
            g.click("Remove");
            g.waitFor("removed", () -> wearing.getModel().isEmpty());
            g.waitFor("swatch off the model", () -> !swatchShown(g));
        }
    }

    /** Whether the model's body shows a swatch at the design's first cell. */
    private static boolean swatchShown( InGame g ) {
        Node model = (Node)g.state(ModelViewState.class).getModel(g.avatar);
        MatParamTexture map = ((Geometry)model.getChild("Body")).getMaterial().getTextureParam("DiffuseMap");
        // A missing DiffuseMap and a fully transparent texel both count as no swatch, so either
        // result satisfies the removal wait.
        return map != null && ImageRaster.create(map.getTextureValue().getImage()).getPixel(16, 16).a > 0;
    }

    /** A fabric and shape chosen by index, as 'c' over a swatch does, are published at once. */
    @Test
    public void paletteChoiceIsPublished() throws Exception {
        try( InGame g = new InGame(dir) ) {
            g.run(() -> g.session().togglePlayerMenu());
            g.frames();
            g.click("Clothing");
            g.click("New Clothing");
            FabricTypeSelector fabric = g.shown(FabricTypeSelector.class, f -> true).get(0);
            SwatchShapeSelector shape = g.shown(SwatchShapeSelector.class, s -> true).get(0);
            // The references are taken before the change, so get() shows whether the new selection
            // was published to existing listeners.
            VersionedReference<?> fabricRef = fabric.createSelectedTypeRef();
            VersionedReference<?> shapeRef = shape.createSelectedTypeRef();
            int wool = FabricTypeIndex.findType("wool", "natural");
            int half = SwatchShapeIndex.findBaseShape("half", "north");
            g.run(() -> {
                fabric.setSelectedType(wool);
                shape.setSelectedShapeIndex(half);
            });
            g.frames();
            // assertSame checks that the published objects are the index's own entries for the
            // chosen indexes, not copies.
            assertSame(FabricTypeIndex.get(wool), g.call(fabricRef::get));
            assertSame(SwatchShapeIndex.get(half), g.call(shapeRef::get));
        }
    }
}
