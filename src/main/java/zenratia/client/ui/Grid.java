/*
 * Builds a grid panel of width by height cells from three textured quads: a tinted gradient
 * backing, a grid texture tiled once per cell, and a bevelled border frame. Each quad is moved
 * down by the grid's full height, so the node's origin is the grid's top-left corner and the cells
 * extend in negative y. Example: width 4, height 3, cellSize 32 gives 128 by 96 quads covering y
 * from -96 to 0. The whole node renders in the transparent bucket, and the grid quad's color can
 * be changed afterwards through setGridColor.
 */
package zenratia.client.ui;

import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.core.GuiMaterial;
import com.simsilica.lemur.geom.TbtQuad;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Grid extends Node {

    static Logger log = LoggerFactory.getLogger(Grid.class);

    /**
     * Fallback used by setGridColor when it is given null.
     */
    private static final ColorRGBA DEFAULT_GRID_COLOR = new ColorRGBA(0.8156863f,0.7607843f,0.60784316f,0.25f);

    private int width;
    private int height;
    private float cellSize;
    private float borderSize = 10;
    private ColorRGBA gradientColor = new ColorRGBA(0.34901962f,0.3019608f,0.20392157f,0.8f);
    private ColorRGBA borderColor = new ColorRGBA(0.8156863f,0.7607843f,0.60784316f, 1);
    private ColorRGBA gridColor = DEFAULT_GRID_COLOR;
    private Spatial gridPanel;
    private GuiMaterial gridMaterial;

    public Grid( int width, int height, float cellSize, float borderSize ) {
        this.width = width;
        this.height = height;
        this.cellSize = cellSize;
        this.borderSize = borderSize;

        // The backing quad covers the cell area only; depth writes are off for it, so it does not
        // occlude the layers drawn over it.
        Quad gradientQuad = new Quad(width * cellSize, height * cellSize);
        Texture texture = GuiGlobals.getInstance().loadTexture("Interface/dip-gradient.png", false, false);
        GuiMaterial mat = GuiGlobals.getInstance().createMaterial(texture, false);
        Geometry geom = new Geometry("Gradient", gradientQuad);
        geom.setMaterial(mat.getMaterial());
        mat.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        mat.getMaterial().getAdditionalRenderState().setDepthWrite(false);
        mat.getMaterial().setColor("Color", gradientColor);
        // The quads carry layer user data 1, 2 and 3 in the order they are built: backing, grid,
        // border.
        geom.setUserData("layer", 1);
        geom.move(0, -height*cellSize, 0);
        attachChild(geom);

        Quad grid = new Quad(width * cellSize, height * cellSize);
        // Scaling the texture coordinates by (width, height) repeats the cell texture once per
        // cell. The texture is loaded with repeat enabled, which this tiling needs.
        grid.scaleTextureCoordinates(new Vector2f(width, height));
        texture = GuiGlobals.getInstance().loadTexture("Interface/grid-cell-64.png", true, false);
        // The grid material is kept so setGridColor can recolor only this quad later.
        gridMaterial = mat = GuiGlobals.getInstance().createMaterial(texture, false);
        gridPanel = geom = new Geometry("Grid", grid);
        geom.setMaterial(mat.getMaterial());
        mat.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        mat.getMaterial().setColor("Color", gridColor);
        geom.setUserData("layer", 2);
        geom.move(0, -height*cellSize, 0);
        attachChild(geom);

        // The border quad is borderSize larger than the cell area in each direction. The next
        // translation shifts it by half of borderSize, so it overhangs every edge evenly.
        TbtQuad borderQuad = new TbtQuad(borderSize+width*cellSize, borderSize+height*cellSize, 48, 48, 80, 80, 128, 128, borderSize/2f/32f);
        texture = GuiGlobals.getInstance().loadTexture("Interface/bevel-border.png", false, false);
        mat = GuiGlobals.getInstance().createMaterial(texture, false);
        geom = new Geometry("Border", borderQuad);
        geom.setMaterial(mat.getMaterial());
        mat.getMaterial().setColor("Color", borderColor);
        mat.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        geom.setLocalTranslation(-borderSize*0.5f, -borderSize*0.5f, 0);
        geom.setUserData("layer", 3);
        geom.move(0, -height*cellSize, 0);
        attachChild(geom);

        setQueueBucket(RenderQueue.Bucket.Transparent);
    }

    public void setGridColor( ColorRGBA color ) {
        // Passing null restores the default grid color.
        this.gridMaterial.setColor(color != null ? color : DEFAULT_GRID_COLOR);
    }

    public Spatial getGridPanel() {
        return gridPanel;
    }
}
