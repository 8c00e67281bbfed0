/*
 * Builds factory functions that hand out terrain, tree billboard and point cloud materials on
 * demand, creating a new Material on each call. Near and far terrain share one material
 * definition. Fluid tiles get the translucent water color with alpha blending and an IsFluid
 * switch. Solid tiles get the green ground color, computed normals and a repeating atlas texture.
 * The two terrain factories differ only in ambient color.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.asset.TextureKey;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.texture.Texture;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.pc.PointType;
import com.simsilica.mworld.view.MaterialFactories;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Material factories for the terrain system.
 */
public class TerrainMaterials {

    static Logger log = LoggerFactory.getLogger(TerrainMaterials.class);

    /**
     * Components are 0-255 values scaled into the 0..1 range jME colors use; for example 30/255 is
     * about 0.118.
     */
    private static final ColorRGBA groundColor = new ColorRGBA(30.0f/255.0f, 100.0f/255.0f, 30.0f/255.0f, 1);
    /**
     * Alpha 0.90 is below 1, which is what turns on alpha blending in both terrain factories.
     */
    private static final ColorRGBA waterColor = new ColorRGBA(24.0f/255.0f, 85.0f/255.0f, 205.0f/255.0f, 0.90f);

    /**
     * When true, tree billboards get fixed debug colors and no fog instead of the brightened
     * normal colors.
     */
    private static boolean debug = false;

    public static Function<TerrainImageType,Material> terrainMaterial( Application app ) {
        return (type)->{

            String matDef = "MatDefs/terrain/ZenratiaTerrain.j3md";
            ColorRGBA color = groundColor;
            if( type == TerrainImageType.Fluid ) {
                color = waterColor;
            }

            Material mat = new Material(app.getAssetManager(), matDef);
            mat.setBoolean("UseMaterialColors", true);
            mat.setColor("Diffuse", color);
            // White ambient keeps ambient light untinted by the material color, unlike the far
            // factory, which reuses the diffuse color.
            mat.setColor("Ambient", ColorRGBA.White);
            // Only the water color has alpha below 1, so only fluid materials blend.
            if( color.a < 1 ) {
                mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
            }

            if( type != TerrainImageType.Fluid ) {
                mat.setBoolean("CalculateNormals", true);
                // The false flag loads the atlas without flipping it on Y. Repeat wrapping lets
                // texture coordinates outside 0..1 tile the atlas.
                Texture atlas = app.getAssetManager().loadTexture(new TextureKey("Textures/terrain-atlas-flattened.png", false));
                atlas.setWrap(Texture.WrapMode.Repeat);
                mat.setTexture("DiffuseAtlas", atlas);

            } else {
                // Fluid skips the atlas and normal calculation and relies on the definition's
                // IsFluid switch.
                mat.setBoolean("IsFluid", true);
            }

            return mat;
        };
    }

    public static Function<TerrainImageType,Material> farTerrainMaterial( Application app ) {
        return (type)->{
            ColorRGBA color = groundColor;
            if( type == TerrainImageType.Fluid ) {
                color = waterColor;
            }

            Material mat = new Material(app.getAssetManager(), "MatDefs/terrain/ZenratiaTerrain.j3md");
            mat.setBoolean("UseMaterialColors", true);
            mat.setColor("Diffuse", color);
            // Ambient equals diffuse here, so far terrain keeps its own color where ambient light
            // dominates.
            mat.setColor("Ambient", color);

            if( type != TerrainImageType.Fluid ) {
                mat.setBoolean("CalculateNormals", true);
                Texture atlas = app.getAssetManager().loadTexture(new TextureKey("Textures/terrain-atlas-flattened.png", false));
                atlas.setWrap(Texture.WrapMode.Repeat);
                mat.setTexture("DiffuseAtlas", atlas);
            } else {
                mat.setBoolean("IsFluid", true);
            }

            // Same blending rule as for near terrain. It only touches the render state, so running
            // it after the texture setup changes nothing.
            if( color.a < 1 ) {
                mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
            }

            return mat;
        };
    }

    public static Function<String,Material> treeBillboardMaterial( Application app ) {
        return (atlasName)->{
            // Starts from the shared billboard material and overrides only its colors; diffuse
            // components above 1 brighten the atlas.
            Material mat = MaterialFactories.treeBillboardMaterial(app).apply(atlasName);
            if( debug ) {
                mat.setColor("Diffuse", new ColorRGBA(1.0f, 0.1f, 0.1f, 1.0f));
                mat.setColor("Ambient", new ColorRGBA(0.1f, 0.1f, 1.0f, 1.0f));
                mat.setBoolean("UseFog", false);
            } else {
                mat.setColor("Diffuse", new ColorRGBA(1.2f, 1.2f, 1.2f, 1.0f));
                mat.setColor("Ambient", new ColorRGBA(0.1f, 0.1f, 0.1f, 1.0f));
            }
            return mat;
        };
    }

    public static Function<PointType,Material> pointCloudMaterial( Application app ) {
        return (type)->{
            Material mat = MaterialFactories.pointCloudMaterial(app).apply(type);

            // Nearest filtering without mipmaps keeps each palette cell a flat color instead of
            // blending it with its neighbors.
            Texture atlas = app.getAssetManager().loadTexture("Textures/palette-blocks.png");
            atlas.setMinFilter(Texture.MinFilter.NearestNoMipMaps);
            atlas.setMagFilter(Texture.MagFilter.Nearest);
            mat.setTexture("ColorMap", atlas);

            return mat;
        };
    }

}
