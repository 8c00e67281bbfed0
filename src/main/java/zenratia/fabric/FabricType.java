package zenratia.fabric;

import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;

/**
 *  A fabric: a name, a style variation, its color, how shiny it is and
 *  the size in pixels of its weave pattern (0 for a smooth fabric).
 */
public class FabricType {

    private String name;
    private String variation;
    private ColorRGBA color;
    private float shine;
    private int weave;

    /**
     * A weave of 0 means a smooth fabric and also keeps paint() from dividing by zero.
     */
    public FabricType( String name, String variation, ColorRGBA color, float shine, int weave ) {
        this.name = name;
        this.variation = variation;
        this.color = color;
        this.shine = shine;
        this.weave = weave;
    }

    public String getName() {
        return name;
    }

    public String getVariation() {
        return variation;
    }

    /**
     *  Paints this fabric in the outline of the shape over design cell x, y.
     */
    public void paint( ClothingPainter painter, int x, int y, SwatchShape shape ) {
        int size = ClothingPainter.CELL_SIZE;
        Vector3f n = new Vector3f();
        for( int i = 0; i < size; i++ ) {
            for( int j = 0; j < size; j++ ) {
                // Samples at pixel centres in cell units, with 1 / size as one pixel's width. For
                // example, i = 0 gives u = 0.5 / 32.
                float alpha = shape.sample((i + 0.5f) / size, (j + 0.5f) / size, 1f / size, n);
                // Pixels outside the outline are left untouched.
                if( alpha <= 0 ) {
                    continue;
                }
                // Checkerboard of weave x weave blocks, with odd blocks darkened to 85%. With
                // weave 4, pixels 4..7 of the first row are shaded.
                float shade = weave > 0 && (i / weave + j / weave) % 2 == 1 ? 0.85f : 1;
                // Fresh colors for every pixel: painters may change the ones they are given
                painter.paint(x * size + i, y * size + j,
                              new ColorRGBA(color.r * shade, color.g * shade, color.b * shade, 1),
                              new ColorRGBA(n.x * 0.5f + 0.5f, n.y * 0.5f + 0.5f, n.z * 0.5f + 0.5f, 1),
                              new ColorRGBA(shine, shine, shine, 1),
                              alpha);
            }
        }
    }

    @Override
    public String toString() {
        return "FabricType[" + name + ", " + variation + "]";
    }
}
