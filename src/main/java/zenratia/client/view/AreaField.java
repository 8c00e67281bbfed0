/*
 * Draws a translucent force-field outline around a rectangular block area as eight vertical wall
 * quads: four rise `height` units from the area's base and four hang the same distance below it.
 * `setArea` only records new corners and marks the mesh stale. `updateLogicalState` then rebuilds
 * the buffers once on the next update. `setColor` writes straight into the material. The mesh
 * stays empty until the first logical update, since `invalid` starts true.
 */
package zenratia.client.view;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.VertexBuffer;
import com.jme3.texture.Texture;
import com.simsilica.lemur.LayerComparator;
import com.simsilica.mathd.Vec3i;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Show a rectangular area.
 *
 */
public class AreaField extends Geometry {

    static Logger log = LoggerFactory.getLogger(AreaField.class);

    private Vec3i min;
    private Vec3i max;
    /**
     * Wall extent in world units each way from the base, so the full field spans 20 units
     * vertically.
     */
    private int height = 10;

    private Mesh mesh;
    private boolean invalid = true;
    private ColorRGBA color = ColorRGBA.Red;

    public AreaField( AssetManager assets, Vec3i min, Vec3i max ) {
        this.min = min;
        this.max = max;

        LayerComparator.setLayer(this, 9);

        mesh = new Mesh();
        setMesh(mesh);

        Material mat = new Material(assets, "MatDefs/ForceField.j3md");
        Texture t = assets.loadTexture("Textures/noise-x3-512.png");
        mat.setTexture("ColorMap", t);
        mat.setColor("Color", color);
        // Repeat wrapping is required because the texture coordinates run up to the wall length,
        // well past 1.
        t.setWrap(Texture.WrapMode.Repeat);
        // Alpha blending together with the Transparent bucket lets the noise texture show as
        // see-through walls rather than solid ones.
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);

        setMaterial(mat);
        setQueueBucket( RenderQueue.Bucket.Transparent );
    }

    public void setColor( ColorRGBA color ) {
        // Skipping an equal colour avoids resetting the material parameter on every call.
        if( Objects.equals(this.color, color) )
            return;
        this.color = color;
        getMaterial().setColor("Color", color);
    }

    public ColorRGBA getColor() {
        return color;
    }

    /**
     * Only flags a rebuild when a corner actually differs; the mesh work is deferred to the next
     * logical update.
     */
    public void setArea( Vec3i min, Vec3i max ) {
        if( !Objects.equals(this.min, min) ) {
            this.min = min;
            invalid = true;
        }
        if( !Objects.equals(this.max, max) ) {
            this.max = max;
            invalid = true;
        }
    }

    public Vec3i getMin() {
        return min;
    }

    public Vec3i getMax() {
        return max;
    }

    @Override
    public void updateLogicalState( float tpf ) {
        super.updateLogicalState(tpf);

        // Clearing the flag after the rebuild means several `setArea` calls in one frame cost a
        // single mesh rebuild.
        if( invalid ) {
        
            updateMesh();        
            invalid = false;
        }
    }

    protected void updateMesh() {

        log.info("updateMesh(" + min + ", " + max + ")");

        // Just manually make the box
        Mesh mesh = getMesh();

        float inset = 0.1f;
        // Max is treated as an inclusive block, so the far edge is max + 1. For example, min.x = 2
        // and max.x = 4 give minx = 2.1, maxx = 4.9 and xDist = 2.8.
        float minx = min.x + inset;
        float minz = min.z + inset;
        float maxx = max.x + 1 - inset;
        float maxz = max.z + 1 - inset;
        // Only min.y sets the wall base; max.y is not read when building the walls.
        float y = min.y;

        float xDist = maxx-minx;
        float zDist = maxz-minz;

        // Four walls going up from y, then four walls going down from y
        mesh.setBuffer(VertexBuffer.Type.Position, 3, new float[] {
                // Top, X edges
                minx, y, minz,
                maxx, y, minz,
                maxx, y+height, minz,
                minx, y+height, minz,

                maxx, y, maxz,
                minx, y, maxz,
                minx, y+height, maxz,
                maxx, y+height, maxz,

                // Top, Z edges
                maxx, y, minz,
                maxx, y, maxz,
                maxx, y+height, maxz,
                maxx, y+height, minz,

                minx, y, maxz,
                minx, y, minz,
                minx, y+height, minz,
                minx, y+height, maxz,

                // Bottom, X edges
                maxx, y, minz,
                minx, y, minz,
                minx, y-height, minz,
                maxx, y-height, minz,

                minx, y, maxz,
                maxx, y, maxz,
                maxx, y-height, maxz,
                minx, y-height, maxz,

                // Bottom, Z edges
                maxx, y, maxz,
                maxx, y, minz,
                maxx, y-height, minz,
                maxx, y-height, maxz,

                minx, y, minz,
                minx, y, maxz,
                minx, y-height, maxz,
                minx, y-height, minz
            });

        // U runs from 0 to the wall's length, so the noise tiles once per world unit; V spans 0 to
        // 1 over the wall height.
        mesh.setBuffer(VertexBuffer.Type.TexCoord, 2, new float[] {
                0, 0, xDist, 0, xDist, 1, 0, 1,
                0, 0, xDist, 0, xDist, 1, 0, 1,
                0, 0, zDist, 0, zDist, 1, 0, 1,
                0, 0, zDist, 0, zDist, 1, 0, 1,
                0, 0, xDist, 0, xDist, 1, 0, 1,
                0, 0, xDist, 0, xDist, 1, 0, 1,
                0, 0, zDist, 0, zDist, 1, 0, 1,
                0, 0, zDist, 0, zDist, 1, 0, 1
            });

        // Eight quads use four vertices each, giving 32 vertices. Each quad is listed twice with
        // opposite winding, so the walls stay visible from inside and outside despite back-face
        // culling.
        mesh.setBuffer(VertexBuffer.Type.Index, 3, new short[] {
                // Front faces
                0, 1, 2, 0, 2, 3,
                4, 5, 6, 4, 6, 7,
                8, 9, 10, 8, 10, 11,
                12, 13, 14, 12, 14, 15,
                16, 17, 18, 16, 18, 19,
                20, 21, 22, 20, 22, 23,
                24, 25, 26, 24, 26, 27,
                28, 29, 30, 28, 30, 31,

                // Back faces so the walls are seen from both sides
                0, 2, 1, 0, 3, 2,
                4, 6, 5, 4, 7, 6,
                8, 10, 9, 8, 11, 10,
                12, 14, 13, 12, 15, 14,
                16, 18, 17, 16, 19, 18,
                20, 22, 21, 20, 23, 22,
                24, 26, 25, 24, 27, 26,
                28, 30, 29, 28, 31, 30
            });

        // Both bounds must be refreshed after replacing buffers, or culling and picking would use
        // the old extent.
        mesh.updateBound();
        updateModelBound();
    }
}
