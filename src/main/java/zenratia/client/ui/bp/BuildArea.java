/*
 * Builds a paper-textured build platform: a floor centered on the node origin, a grid overlay, a
 * larger sheet beneath, and four inward-facing walls. In local units the floor spans -5 to 5 on x
 * and z, and the node is scaled by 10. The plain quads never report collisions, while the grid
 * quads report ray hits only on their front faces, so picking lands on the grid surfaces. The
 * conversion methods shift local coordinates by (5,0,5), so cell (0,0,0) starts at the floor
 * corner, and getCellLocation reverses getCell's shift.
 */
package zenratia.client.ui.bp;

import com.jme3.asset.AssetManager;
import com.jme3.bounding.BoundingVolume;
import com.jme3.collision.Collidable;
import com.jme3.collision.CollisionResults;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Matrix4f;
import com.jme3.math.Ray;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.LayerComparator;
import com.simsilica.mathd.Vec3i;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildArea extends Node {

    static Logger log = LoggerFactory.getLogger(BuildArea.class);

    public BuildArea( AssetManager assets ) {
        super("buildArea");

        float size = 10;
        float halfSize = size * 0.5f;
        // A node scale of 10 makes the 10-unit local floor 100 world units across.
        setLocalScale(100/size);

        // One with no collision
        Quad quad = new Quad(size, size) {
            @Override
            public int collideWith(Collidable other, Matrix4f worldMatrix, BoundingVolume worldBound, CollisionResults results) {
                return 0;
            }
        };

        // And the ray will only collide with the front of the quad
        Quad quad2 = new Quad(size, size) {
            @Override
                public int collideWith(Collidable other, Matrix4f worldMatrix, BoundingVolume worldBound, CollisionResults results) {

                if( !(other instanceof Ray) )
                    return super.collideWith(other, worldMatrix, worldBound, results);

                // The quad's face normal is local +Z; multNormal carries it into world space
                // through the rotation and scale.
                Vector3f dir = worldMatrix.multNormal(new Vector3f(0,0,1), null);
                dir.normalizeLocal();

                // If the transformed face normal points along the ray then
                // the ray comes from behind and this face is skipped.
                if( dir.dot(((Ray)other).getDirection()) > 0 ) {
                    return 0;
                }

                return super.collideWith(other, worldMatrix, worldBound, results);
            }
        };
        // Repeating the texture 10 times across the 10-unit quad gives one grid square per cell.
        quad2.scaleTextureCoordinates(new Vector2f(10,10));

        Texture texture = assets.loadTexture("Interface/paper.jpg");
        Texture grid = assets.loadTexture("Interface/DrawnGrid64.png");
        grid.setWrap(Texture.WrapMode.Repeat);
        Texture oldPaper = assets.loadTexture("Interface/old-paper-flattened.png");

        Material mat1 = GuiGlobals.getInstance().createMaterial(texture, true).getMaterial();
        mat1.setColor("Diffuse", new ColorRGBA(0.9f, 0.9f, 0.9f, 1));
        mat1.setColor("Ambient", new ColorRGBA(0.9f, 0.9f, 0.9f, 1));
        mat1.setBoolean("UseMaterialColors", true);

        Material mat2 = GuiGlobals.getInstance().createMaterial(grid, true).getMaterial();
        mat2.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);

        mat2.setColor("Diffuse", new ColorRGBA(1.0f, 60f/255f, 28f/255f, 0.5f));
        mat2.setBoolean("UseMaterialColors", true);

        Material mat3 = GuiGlobals.getInstance().createMaterial(oldPaper, true).getMaterial();
        mat3.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        mat3.setColor("Diffuse", new ColorRGBA(0.9f, 0.9f, 0.9f, 1));
        mat3.setColor("Ambient", new ColorRGBA(0.9f, 0.9f, 0.9f, 1));
        mat3.setBoolean("UseMaterialColors", true);

        // Put the paper on the build floor
        Geometry geom = new Geometry("platform.paper", quad);
        geom.setMaterial(mat1);
        // The quad spans local x 0..10 and y 0..10 and faces +Z; the -90 degree turn about X lays
        // it flat facing up and maps y to -z, so with the (-5,0,5) offset the floor covers -5..5
        // on both x and z.
        geom.move(-halfSize, 0, halfSize);
        geom.rotate(-FastMath.PI * 0.5f, 0, 0);
        // Layers order the overlapping sheets drawn in the same place: under-sheet 1, paper 2,
        // grid 3.
        LayerComparator.setLayer(geom, 2);
        attachChild(geom);

        // The clone keeps the floor's transform, so the grid lies exactly over the paper.
        geom = geom.clone();
        geom.setMesh(quad2);
        geom.setMaterial(mat2);
        geom.setQueueBucket(RenderQueue.Bucket.Transparent);
        LayerComparator.setLayer(geom, 3);
        attachChild(geom);

        // And also put a larger sheet of old paper slightly
        // beneath the floor
        geom = geom.clone();
        geom.setMesh(quad);
        geom.setMaterial(mat3);
        // Scale 1.4 makes the sheet 14 units; added to the cloned (-5,0,5) offset, the move gives
        // (-7,-0.05,7), so the sheet spans -7..7 and lies centered, 0.05 below the floor.
        geom.setLocalScale(1.4f);
        geom.setQueueBucket(RenderQueue.Bucket.Transparent);
        geom.move(-0.2f*size, -0.05f, 0.2f*size);
        LayerComparator.setLayer(geom, 1);
        attachChild(geom);

        // And paper backdrops
        for( int i = 0; i < 4; i++ ) {
            geom = new Geometry("platform.back" + (i+1), quad);
            geom.setMaterial(mat1);
            float angle = FastMath.HALF_PI * i ;
            // Each wall is turned i quarter turns about Y and moved to face the center; for i=0
            // the offset is (-5,0,-5), a back wall at z=-5 facing +Z, and for i=1 it is (-5,0,5),
            // a wall at x=-5 facing +X.
            geom.rotate(0, FastMath.HALF_PI * i , 0);

            float x = (float)Math.sin(angle) * halfSize;
            float z = (float)Math.cos(angle) * halfSize;
            geom.move(-x,0,-z);
            geom.move(-z,0,x);
            attachChild(geom);

            geom = geom.clone();
            geom.setMesh(quad2);
            geom.setMaterial(mat2);
            geom.setQueueBucket(RenderQueue.Bucket.Transparent);
            LayerComparator.setLayer(geom, 2);
            attachChild(geom);
        }
    }

    /**
     * Returns fractional cell-space coordinates; for example, local (2.3,0,-1.7) becomes
     * (7.3,0,3.3). Unlike getCell, it neither nudges nor floors.
     */
    public Vector3f toCell( Vector3f world ) {
        Vector3f local = worldToLocal(world, null);
        local.addLocal(5, 0, 5);
        return local;
    }

    /**
     * Only the rotation is inverted, so the returned vector keeps the input's length whatever the
     * node's scale.
     */
    public Vector3f toNormal( Vector3f normal ) {
        // We need to transform the normal out of the
        // coordinate system of the build area.
        return getWorldRotation().inverse().mult(normal);
    }

    /**
     * The nudge moves a surface hit into the cell on the normal's side. For a node at the origin,
     * world (23,0,-17) with normal (0,1,0) becomes local (2.3,0.00001,-1.7), then
     * (7.3,0.00001,3.3), which gives cell (7,0,3).
     */
    public Vec3i getCell( Vector3f world, Vector3f normal ) {
        // Nudge a bit along the normal direction
        world = world.add(normal.mult(0.0001f));
        Vector3f local = worldToLocal(world, null);
        local.addLocal(5, 0, 5);
        Vec3i result = new Vec3i( (int)Math.floor(local.x),
                                  (int)Math.floor(local.y),
                                  (int)Math.floor(local.z) );
        return result;
    }

    /**
     * Local position of cell (0,0,0), the floor corner at (-5,0,-5).
     */
    public Vector3f getOriginLocation() {
        Vector3f loc = new Vector3f(0, 0, 0);
        loc.subtractLocal(5, 0, 5);
        return loc;
    }

    /**
     * Reverses toCell; for example, cell (7,0,3) with offset (0.5,0,0.5) gives local (2.5,0,-1.5).
     */
    public Vector3f getCellLocation( Vec3i cell, Vector3f offset ) {
        Vector3f loc = new Vector3f(cell.x + offset.x, cell.y + offset.y, cell.z + offset.z);
        loc.subtractLocal(5, 0, 5);
        return loc;
    }
}
