package zenratia.client.ui;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

import com.jme3.scene.Geometry;
import com.jme3.texture.Image;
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
            g.run(() -> g.session().togglePlayerMenu());
            g.frames();
            g.click("Map");
            List<Geometry> layers = g.shown(Geometry.class, s -> "map".equals(s.getName()));
            assertEquals(2, layers.size());

            WorldFractal fractal = WorldFractalFactory.create(g.world.getInfo());
            Vec3d pos = g.call(() -> g.state(AvatarState.class).createPositionReference().get());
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
                g.waitFor("painted", () -> terrain.get(0) != 0);
                for( int row = 0; row < size; row++ ) {
                    for( int col = 0; col < size; col++ ) {
                        double h = fractal.getHeight(origin.x + (col - size / 2) * step,
                                                     origin.z + (row - size / 2) * step);
                        // ARGB8: the alpha comes first
                        int i = (row * size + col) * 4;
                        assertEquals(-1, terrain.get(i), "terrain at " + col + "," + row);
                        boolean wet = fluid.get(i) != 0;
                        if( Math.abs(h - WorldFractal.SEA_LEVEL) > 0.01 ) {
                            assertEquals(h < WorldFractal.SEA_LEVEL, wet, "fluid at " + col + "," + row);
                        }
                        sea += wet ? 1 : 0;
                        land += wet ? 0 : 1;
                    }
                }
            }
            assertTrue(sea > 0 && land > 0, "sea:" + sea + " land:" + land);
        }
    }
}
