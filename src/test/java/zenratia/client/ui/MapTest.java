/*
 * Checks the map screen opened from the player menu against a world fractal built from the same
 * world info the game uses. openMap toggles the player menu, waits a frame, clicks "Map" and
 * collects the shown geometries named "map". The first test reads each layer's TerrainMap and
 * FluidMap images texel by texel and compares the wet texels with the fractal's height against sea
 * level. The second test resizes a layer's parent panel and checks that the quad's width changes
 * while its texture coordinates do not.
 */
package zenratia.client.ui;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.List;

import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Image;
import com.simsilica.lemur.Panel;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.Resolution;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenratia.client.view.AvatarState;
import zenratia.world.WorldFractal;
import zenratia.world.WorldFractalFactory;

import static org.junit.jupiter.api.Assertions.*;

/**
 *  J21: the map's near and far layers show the world's sea and land around
 *  the player's tile.
 */
public class MapTest {

    @TempDir
    File dir;

    @Test
    public void layersShowSeaAndLand() throws Exception {
        try( InGame g = new InGame(dir) ) {
            List<Geometry> layers = openMap(g);
            // The near and far layers, in that order of the scene lookup.
            assertEquals(2, layers.size());

            // Built separately from the client, so its heights give an independent expectation for
            // every texel.
            WorldFractal fractal = WorldFractalFactory.create(g.world.getInfo());
            Vec3d pos = g.call(() -> g.state(AvatarState.class).createPositionReference().get());
            // The sample grid below is centred on this corner of the player's tile.
            Vec3i origin = TileId.fromWorld(pos).getWorld(null);
            // One texel per Low resolution sample; (0.5, 0.5) is the origin of the player's tile
            double step = (double)TileId.SIZE / Resolution.Low.getSize();
            int sea = 0;
            int land = 0;
            for( Geometry layer : layers ) {
                Image image = layer.getMaterial().getTextureParam("TerrainMap").getTextureValue().getImage();
                ByteBuffer terrain = image.getData(0);
                ByteBuffer fluid = layer.getMaterial().getTextureParam("FluidMap").getTextureValue().getImage().getData(0);
                int size = image.getWidth();
                // The images can still be empty when the layers first show; a nonzero first byte
                // is taken to mean that painting has reached this layer.
                g.waitFor("painted", () -> terrain.get(0) != 0);
                for( int row = 0; row < size; row++ ) {
                    for( int col = 0; col < size; col++ ) {
                        // Subtracting size / 2 centres the grid on the origin: with a width of 64,
                        // column 32 samples origin.x itself and column 0 samples 32 steps to the
                        // west.
                        double h = fractal.getHeight(origin.x + (col - size / 2) * step,
                                                     origin.z + (row - size / 2) * step);
                        // ARGB8: the alpha comes first
                        int i = (row * size + col) * 4;
                        // A byte of -1 is 0xFF, so every terrain texel must be fully opaque.
                        assertEquals(-1, terrain.get(i), "terrain at " + col + "," + row);
                        boolean wet = fluid.get(i) != 0;
                        // Heights within 0.01 of sea level are skipped, because rounding could
                        // paint them either way.
                        if( Math.abs(h - WorldFractal.SEA_LEVEL) > 0.01 ) {
                            assertEquals(h < WorldFractal.SEA_LEVEL, wet, "fluid at " + col + "," + row);
                        }
                        sea += wet ? 1 : 0;
                        land += wet ? 0 : 1;
                    }
                }
            }
            // Requiring both counts keeps the test from passing on a map that is all sea or all
            // land.
            assertTrue(sea > 0 && land > 0, "sea:" + sea + " land:" + land);
        }
    }

    @Test
    public void layersKeepZoomWhenResized() throws Exception {
        try( InGame g = new InGame(dir) ) {
            List<Geometry> layers = openMap(g);
            // The zoom's part of the map texture stays when the map gets another size
            float[] before = g.call(() -> texCoords(layers.get(0)));
            float width = g.call(() -> ((Quad)layers.get(0).getMesh()).getWidth());
            // Changing the parent panel's preferred size makes the layout resize the quad on the
            // next frames.
            g.run(() -> ((Panel)layers.get(0).getParent()).setPreferredSize(new Vector3f(300, 300, 1)));
            g.frames();
            // Proves that the resize really happened, so that the texture check below is
            // meaningful.
            assertNotEquals(width, g.call(() -> ((Quad)layers.get(0).getMesh()).getWidth()));
            assertArrayEquals(before, g.call(() -> texCoords(layers.get(0))));
        }
    }

    /** Opens the map from the player menu and returns its layers. */
    private static List<Geometry> openMap( InGame g ) throws Exception {
        g.run(() -> g.session().togglePlayerMenu());
        g.frames();
        g.click("Map");
        return g.shown(Geometry.class, s -> "map".equals(s.getName()));
    }

    private static float[] texCoords( Geometry g ) {
        // limit() is the number of floats in the buffer; copying through duplicate() leaves the
        // mesh buffer's own position untouched.
        FloatBuffer b = (FloatBuffer)g.getMesh().getBuffer(VertexBuffer.Type.TexCoord).getData();
        float[] result = new float[b.limit()];
        b.duplicate().rewind().get(result);
        return result;
    }
}
