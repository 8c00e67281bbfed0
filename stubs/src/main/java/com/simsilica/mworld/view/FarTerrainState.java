/* Stand-in for com.simsilica.mworld.view.FarTerrainState (not the real library): the far terrain view and map textures. */
package com.simsilica.mworld.view;

import com.jme3.material.Material;
import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.image.ColorSpace;
import com.jme3.util.BufferUtils;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.thread.Job;
import com.simsilica.thread.JobState;

import java.nio.ByteBuffer;
import java.util.function.Function;

import zenratia.world.WorldFractal;
import zenratia.world.WorldUtils;

/**
 *  Would draw the far terrain; this stand-in draws nothing and reports 0 triangles.
 *  It paints the map textures from the world's Low resolution terrain images around
 *  the tile of the center it is given: the near ones over NEAR_TILES x NEAR_TILES
 *  tiles, the far ones over FAR_TILES x FAR_TILES, with texture coordinate (0.5, 0.5)
 *  at the origin corner of that tile, u along x and v along z.  Ground is coloured as
 *  the world preview colours it; fluid is blue by its depth where it stands above the
 *  ground and clear elsewhere.  It keeps the world and material factory it is given.
 */
public class FarTerrainState extends AbstractTerrainState {

    private static final int NEAR_TILES = 8;
    private static final int FAR_TILES = 16;
    private static final int SAMPLES = Resolution.Low.getSize();

    private World world;
    private Function<TerrainImageType, Material> materials;
    private VersionedHolder<Integer> terrainTriangleCount = new VersionedHolder<>(0);
    private VersionedHolder<Integer> fluidTriangleCount = new VersionedHolder<>(0);
    private Texture farTerrainTexture = mapTexture(FAR_TILES);
    private Texture farFluidTexture = mapTexture(FAR_TILES);
    private Texture nearTerrainTexture = mapTexture(NEAR_TILES);
    private Texture nearFluidTexture = mapTexture(NEAR_TILES);
    private TileId centerTile;

    public FarTerrainState( World world, Function<TerrainImageType, Material> materials ) {
        this.world = world;
        this.materials = materials;
    }

    public VersionedReference<Integer> getTerrainTriangleCount() {
        return terrainTriangleCount.createReference();
    }

    public VersionedReference<Integer> getFluidTriangleCount() {
        return fluidTriangleCount.createReference();
    }

    public Texture getFarTerrainTexture() {
        return farTerrainTexture;
    }

    public Texture getFarFluidTexture() {
        return farFluidTexture;
    }

    public Texture getNearTerrainTexture() {
        return nearTerrainTexture;
    }

    public Texture getNearFluidTexture() {
        return nearFluidTexture;
    }

    /**
     *  Repaints the map textures on a worker when the center is in another tile than
     *  before.
     */
    public void setCenter( Vec3d center ) {
        TileId tile = TileId.fromWorld(center);
        if( tile.equals(centerTile) ) {
            return;
        }
        centerTile = tile;
        getState(JobState.class, true).execute(new PaintJob(tile));
    }

    /**
     *  A clear map texture over tiles x tiles tiles.
     */
    private static Texture mapTexture( int tiles ) {
        int size = tiles * SAMPLES;
        Image image = new Image(Image.Format.ARGB8, size, size, BufferUtils.createByteBuffer(size * size * 4),
                                ColorSpace.Linear);
        Texture result = new Texture2D(image);
        result.setMinFilter(Texture.MinFilter.BilinearNoMipMaps);
        return result;
    }

    /**
     *  Copies the texture's square from offset (in x and z) of the far texture's data
     *  into the texture.
     */
    private static void paint( Texture texture, byte[] data, int offset ) {
        Image image = texture.getImage();
        ByteBuffer buffer = image.getData(0);
        buffer.clear();
        for( int row = 0; row < image.getHeight(); row++ ) {
            buffer.put(data, ((offset + row) * FAR_TILES * SAMPLES + offset) * 4, image.getWidth() * 4);
        }
        buffer.flip();
        image.setUpdateNeeded();
    }

    /**
     *  Reads the far tiles' images and colours them (ARGB8) on a worker, then paints
     *  the four textures on the update thread unless the center has moved on.
     */
    private class PaintJob implements Job {
        private final TileId center;
        private final byte[] terrain = new byte[FAR_TILES * SAMPLES * FAR_TILES * SAMPLES * 4];
        private final byte[] fluid = new byte[terrain.length];

        public PaintJob( TileId center ) {
            this.center = center;
        }

        @Override
        public void runOnWorker() {
            Vec3i origin = center.getLocation();
            double step = (double)TileId.SIZE / SAMPLES;
            for( int i = 0; i < FAR_TILES; i++ ) {
                for( int j = 0; j < FAR_TILES; j++ ) {
                    TileId tile = new TileId(origin.add(i - FAR_TILES / 2, 0, j - FAR_TILES / 2));
                    float[] ground = world.getTerrainImage(tile, TerrainImageType.Terrain, Resolution.Low);
                    float[] level = world.getTerrainImage(tile, TerrainImageType.Fluid, Resolution.Low);
                    for( int x = 0; x < SAMPLES; x++ ) {
                        for( int z = 0; z < SAMPLES; z++ ) {
                            float h = ground[x * SAMPLES + z];
                            // The last sample of a tile slopes on as the one before it
                            float next = x + 1 < SAMPLES ? ground[(x + 1) * SAMPLES + z]
                                                         : 2 * h - ground[(x - 1) * SAMPLES + z];
                            int index = ((j * SAMPLES + z) * FAR_TILES * SAMPLES + i * SAMPLES + x) * 4;
                            put(terrain, index, WorldUtils.mapColor(h, next, step));
                            float depth = level[x * SAMPLES + z] - h;
                            if( depth > 0 ) {
                                put(fluid, index, WorldUtils.mapColor(WorldFractal.SEA_LEVEL - depth, 0, step));
                            }
                        }
                    }
                }
            }
        }

        private void put( byte[] data, int index, int argb ) {
            for( int k = 0; k < 4; k++ ) {
                data[index + k] = (byte)(argb >>> (24 - k * 8));
            }
        }

        @Override
        public double runOnUpdate() {
            if( !center.equals(centerTile) ) {
                return 0;
            }
            int nearOffset = (FAR_TILES - NEAR_TILES) / 2 * SAMPLES;
            paint(farTerrainTexture, terrain, 0);
            paint(farFluidTexture, fluid, 0);
            paint(nearTerrainTexture, terrain, nearOffset);
            paint(nearFluidTexture, fluid, nearOffset);
            return 1;
        }
    }
}
