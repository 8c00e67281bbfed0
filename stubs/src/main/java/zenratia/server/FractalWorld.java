/* Stand-in for the game server's world (not the real server): block cells made from the world's fractal. */
package zenratia.server;

import java.util.ArrayList;
import java.util.List;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.CellChangeListener;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImageType;

import zenratia.world.WorldFractal;

/**
 *  Makes each leaf from the fractal's ground height: grass on top, dirt
 *  below it, stone from four cells down, sand at the shore, water (fluid)
 *  up to sea level and sunlight above the ground.  Nothing changes the cells,
 *  so there are no cell changes to listen to.
 */
public class FractalWorld implements World {

    private static final int STONE = BlockTypeIndex.findType(new BlockName("stone", "cube"));
    private static final int DIRT = BlockTypeIndex.findType(new BlockName("dirt", "cube"));
    private static final int GRASS = BlockTypeIndex.findType(new BlockName("grass", "cube"));
    private static final int SAND = BlockTypeIndex.findType(new BlockName("sand", "cube"));
    private static final int FLUID_LEVEL = 15;

    private final WorldFractal fractal;

    public FractalWorld( WorldFractal fractal ) {
        this.fractal = fractal;
    }

    protected int getHeight( int x, int z ) {
        return (int)Math.floor(fractal.getHeight(x + 0.5, z + 0.5));
    }

    /**
     *  The block type of the cell in the column whose ground height is given.
     */
    protected int getType( int y, int height ) {
        if( y >= height ) {
            return 0;
        }
        if( y < height - 4 ) {
            return STONE;
        }
        if( height <= WorldFractal.SEA_LEVEL + 1 ) {
            return SAND;
        }
        return y == height - 1 ? GRASS : DIRT;
    }

    private interface CellFunction {
        int value( int y, int height );
    }

    private CellArray createLeaf( LeafId leafId, CellFunction f ) {
        Vec3i base = leafId.getWorld(null);
        CellArray result = new CellArray(LeafId.SIZE);
        for( int x = 0; x < LeafId.SIZE; x++ ) {
            for( int z = 0; z < LeafId.SIZE; z++ ) {
                int height = getHeight(base.x + x, base.z + z);
                for( int y = 0; y < LeafId.SIZE; y++ ) {
                    result.setCell(x, y, z, f.value(base.y + y, height));
                }
            }
        }
        return result;
    }

    @Override
    public CellArray getLeaf( LeafId leafId ) {
        CellArray result = createLeaf(leafId, this::getType);
        MaskUtils.calculateSideMasks(result);
        return result;
    }

    @Override
    public CellArray getLight( LeafId leafId ) {
        return createLeaf(leafId, (y, height) -> y >= height ? LightUtils.DIRECT_SUN : 0);
    }

    @Override
    public CellArray getFluid( LeafId leafId ) {
        return createLeaf(leafId, (y, height) -> y >= height && y < WorldFractal.SEA_LEVEL ? FLUID_LEVEL : 0);
    }

    @Override
    public float[] getTerrainImage( TileId tileId, TerrainImageType type, Resolution resolution ) {
        Vec3i base = tileId.getWorld(null);
        int size = resolution.getSize();
        double step = (double)TileId.SIZE / size;
        float[] result = new float[size * size];
        for( int x = 0; x < size; x++ ) {
            for( int z = 0; z < size; z++ ) {
                double height = fractal.getHeight(base.x + x * step, base.z + z * step);
                if( type == TerrainImageType.Fluid ) {
                    height = Math.max(height, WorldFractal.SEA_LEVEL);
                }
                result[x * size + z] = (float)height;
            }
        }
        return result;
    }

    @Override
    public List<Vec3d> getTrees( TileId tileId, Resolution resolution ) {
        return new ArrayList<>();
    }

    @Override
    public int getWorldCell( Vec3d world ) {
        int x = (int)Math.floor(world.x);
        int z = (int)Math.floor(world.z);
        return getType((int)Math.floor(world.y), getHeight(x, z));
    }

    @Override
    public int getWorldLight( Vec3i world ) {
        return world.y >= getHeight(world.x, world.z) ? LightUtils.DIRECT_SUN : 0;
    }

    @Override
    public void addCellChangeListener( CellChangeListener listener ) {
    }

    @Override
    public void removeCellChangeListener( CellChangeListener listener ) {
    }
}
