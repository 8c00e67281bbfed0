package zenratia.fabric;

import com.jme3.math.ColorRGBA;
import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.image.ColorSpace;
import com.jme3.texture.image.ImageRaster;
import com.jme3.util.BufferUtils;

/**
 *  Holds the diffuse, normal and specular textures that fabric swatches
 *  are painted into.  Each design cell covers CELL_SIZE x CELL_SIZE pixels.
 *  Normals are tangent space, packed into 0..1.  Without alpha support the
 *  diffuse image stays opaque and swatches blend over the blank fill.
 */
public class ClothingPainter {

    /**
     * Pixels per design cell side, so textures must be cells x CELL_SIZE wide. For example, 8
     * cells need 256 pixels.
     */
    public static final int CELL_SIZE = 32;

    /**
     * Opaque grey base used when the diffuse image keeps no alpha.
     */
    private static final ColorRGBA BLANK = new ColorRGBA(0.6f, 0.6f, 0.6f, 1);
    /**
     * Tangent space (0, 0, 1) packed into 0..1: a normal pointing straight out.
     */
    private static final ColorRGBA FLAT_NORMAL = new ColorRGBA(0.5f, 0.5f, 1, 1);

    private boolean supportAlpha;
    private Texture2D diffuse;
    private Texture2D normal;
    private Texture2D specular;
    private ImageRaster diffuseRaster;
    private ImageRaster normalRaster;
    private ImageRaster specularRaster;
    /**
     * Scratch color reused by every getPixel(). Each read must be written back before the next
     * getPixel() overwrites it.
     */
    private ColorRGBA temp = new ColorRGBA();

    public ClothingPainter( int width, int height, boolean supportAlpha ) {
        this.supportAlpha = supportAlpha;
        this.diffuse = createTexture(width, height);
        this.normal = createTexture(width, height);
        this.specular = createTexture(width, height);
        this.diffuseRaster = ImageRaster.create(diffuse.getImage());
        this.normalRaster = ImageRaster.create(normal.getImage());
        this.specularRaster = ImageRaster.create(specular.getImage());
        // Fills every pixel so the textures start blank with a flat normal map, whatever the new
        // buffers held.
        for( int x = 0; x < width; x++ ) {
            for( int y = 0; y < height; y++ ) {
                clearPixel(x, y);
            }
        }
    }

    private static Texture2D createTexture( int width, int height ) {
        // RGBA8 takes 4 bytes a pixel, hence width * height * 4. Linear color space stores the
        // values as written, with no sRGB conversion.
        Image image = new Image(Image.Format.RGBA8, width, height,
                                BufferUtils.createByteBuffer(width * height * 4), ColorSpace.Linear);
        return new Texture2D(image);
    }

    public Texture getDiffuseTexture() {
        return diffuse;
    }

    public Texture getNormalTexture() {
        return normal;
    }

    public Texture getSpecularTexture() {
        return specular;
    }

    /**
     *  Resets the pixels of design cell x, y to the blank fill (transparent
     *  when alpha is supported), a flat normal and no specular.
     */
    public void clearCell( int x, int y ) {
        for( int i = 0; i < CELL_SIZE; i++ ) {
            for( int j = 0; j < CELL_SIZE; j++ ) {
                clearPixel(x * CELL_SIZE + i, y * CELL_SIZE + j);
            }
        }
    }

    private void clearPixel( int x, int y ) {
        // BlackNoAlpha is fully transparent, so the painted swatches alone set the coverage.
        diffuseRaster.setPixel(x, y, supportAlpha ? ColorRGBA.BlackNoAlpha : BLANK);
        normalRaster.setPixel(x, y, FLAT_NORMAL);
        specularRaster.setPixel(x, y, ColorRGBA.Black);
    }

    /**
     *  Blends the colors over pixel x, y with the given coverage.
     */
    public void paint( int x, int y, ColorRGBA diffuse, ColorRGBA normal, ColorRGBA specular, float alpha ) {
        ColorRGBA dst = diffuseRaster.getPixel(x, y, temp);
        if( supportAlpha ) {
            // This is the "over" operator. For example, alpha 0.5 over dst.a 0.5 gives a = 0.75.
            float a = alpha + dst.a * (1 - alpha);
            // a is 0 only when both colors are fully transparent. Skipping that case avoids
            // dividing by zero and leaves the pixel as it was.
            if( a > 0 ) {
                // Weight of the existing color. Dividing by a below keeps the stored color
                // un-premultiplied.
                float keep = dst.a * (1 - alpha);
                dst.set((diffuse.r * alpha + dst.r * keep) / a,
                        (diffuse.g * alpha + dst.g * keep) / a,
                        (diffuse.b * alpha + dst.b * keep) / a, a);
            }
        } else {
            // Opaque path: a plain linear blend toward the new color, with alpha forced back to 1.
            dst.interpolateLocal(diffuse, alpha);
            dst.a = 1;
        }
        diffuseRaster.setPixel(x, y, dst);
        // Must follow the setPixel() above, because blend() reuses temp, which still holds dst.
        blend(normalRaster, x, y, normal, alpha);
        blend(specularRaster, x, y, specular, alpha);
    }

    /**
     * Normal and specular maps are always blended linearly and kept opaque, whatever supportAlpha
     * is.
     */
    private void blend( ImageRaster raster, int x, int y, ColorRGBA color, float alpha ) {
        ColorRGBA dst = raster.getPixel(x, y, temp);
        dst.interpolateLocal(color, alpha);
        dst.a = 1;
        raster.setPixel(x, y, dst);
    }
}
