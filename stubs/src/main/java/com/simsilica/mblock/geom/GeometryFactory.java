/* Stand-in for com.simsilica.mblock.geom.GeometryFactory (not the real library): builds plain cube faces for cells. */
package com.simsilica.mblock.geom;

import com.jme3.bounding.BoundingBox;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.VertexBuffer;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.CellData;
import com.simsilica.mblock.Direction;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.MaskUtils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Turns a cell array into one Geometry per material: a quad for every visible side
 *  of every non-empty cell, one unit per cell with cell (0,0,0) at the origin.  The
 *  meshes have Position, Normal, TexCoord and a Color buffer that holds the light
 *  level (red, green, blue, sun as 0..1) of the cell each face looks into.  The
 *  materials are those of MaterialRegistry (MatDefs/mblock/Blocks.j3md), which
 *  shade the faces by that light.
 */
public class GeometryFactory {

    static Logger log = LoggerFactory.getLogger(GeometryFactory.class);

    // The two in-face axes of each Direction (by ordinal), ordered so that u x v is the normal.
    private static final int[] U_AXIS = { 1, 0, 1, 2, 2, 0 };
    private static final int[] V_AXIS = { 0, 1, 2, 1, 0, 2 };

    private final Map<String, Material> materials;

    /**
     *  @param allowCollisions kept for the callers; this stand-in builds no physics data.
     *  @param materials the materials by MaterialType name.
     */
    public GeometryFactory( boolean allowCollisions, Map<String, Material> materials ) {
        this.materials = materials;
    }

    /**
     *  Replaces the children of target with the geometry of the cells and returns target.
     *  Cells without a side mask get one worked out from their neighbours.
     *
     *  @param lights light values per cell (LightUtils), same layout as cells.
     *  @param colliderless true to build ColliderlessMesh meshes (for models).
     */
    public Node generateBlocks( Node target, CellArray cells, CellData lights, boolean colliderless ) {
        target.detachAllChildren();
        Map<MaterialType, Builder> builders = new LinkedHashMap<>();
        int sx = cells.getSizeX();
        int sy = cells.getSizeY();
        int sz = cells.getSizeZ();
        for( int x = 0; x < sx; x++ ) {
            for( int y = 0; y < sy; y++ ) {
                for( int z = 0; z < sz; z++ ) {
                    int value = cells.getCell(x, y, z);
                    BlockType type = BlockTypeIndex.get(MaskUtils.getType(value));
                    if( type == null ) {
                        continue;
                    }
                    int sides = MaskUtils.getSideMask(value);
                    if( sides == 0 ) {
                        sides = MaskUtils.calculateSideMask(cells, x, y, z);
                    }
                    if( sides == 0 ) {
                        continue;
                    }
                    Builder b = builders.computeIfAbsent(type.getMaterialType(), k -> new Builder());
                    for( Direction dir : Direction.values() ) {
                        if( (sides & dir.getBitMask()) == 0 ) {
                            continue;
                        }
                        Vec3i d = dir.getVec3i();
                        int lx = x + d.x;
                        int ly = y + d.y;
                        int lz = z + d.z;
                        int light;
                        if( lx < 0 || ly < 0 || lz < 0 || lx >= sx || ly >= sy || lz >= sz ) {
                            // The light beyond the array is unknown: the face takes its own
                            // cell's light, or full sun where that is dark (a solid cell).
                            light = lights.getCell(x, y, z);
                            if( light == 0 ) {
                                light = LightUtils.DIRECT_SUN;
                            }
                        } else {
                            light = lights.getCell(lx, ly, lz);
                        }
                        b.addFace(x, y, z, type.getFactory().getMin(), type.getFactory().getMax(), dir, light);
                    }
                }
            }
        }
        for( Map.Entry<MaterialType, Builder> e : builders.entrySet() ) {
            MaterialType mt = e.getKey();
            Material mat = materials.get(mt.getName());
            if( mat == null ) {
                log.warn("No material for:" + mt);
                continue;
            }
            Builder b = e.getValue();
            Mesh mesh = b.build(colliderless ? new ColliderlessMesh() : new Mesh());
            BoundingBox box = (BoundingBox)mesh.getBound();
            setBound(mt, mesh, box.getMin(null), box.getMax(null));

            Geometry geom = new Geometry(mt.getName(), mesh);
            geom.setMaterial(mat);
            if( mat.getAdditionalRenderState().getBlendMode() != RenderState.BlendMode.Off ) {
                geom.setQueueBucket(RenderQueue.Bucket.Transparent);
            }
            target.attachChild(geom);
        }
        return target;
    }

    /**
     *  Sets the bounds of the mesh built for the material type from min to max.
     */
    protected void setBound( MaterialType mt, Mesh mesh, Vector3f min, Vector3f max ) {
        mesh.setBound(new BoundingBox(min, max));
    }

    private static class Builder {
        private float[] pos = new float[0];
        private float[] norm = new float[0];
        private float[] tex = new float[0];
        private float[] color = new float[0];
        private int[] index = new int[0];
        private int faces;

        void addFace( int x, int y, int z, Vec3d min, Vec3d max, Direction dir, int light ) {
            int vBase = faces * 4;
            ensure(faces + 1);
            Vec3i n = dir.getVec3i();
            int axis = n.x != 0 ? 0 : (n.y != 0 ? 1 : 2);
            double[] p0 = { x + min.x, y + min.y, z + min.z };
            if( n.get(axis) > 0 ) {
                p0[axis] = new double[] { x + max.x, y + max.y, z + max.z }[axis];
            }
            int u = U_AXIS[dir.ordinal()];
            int v = V_AXIS[dir.ordinal()];
            double du = max.get(u) - min.get(u);
            double dv = max.get(v) - min.get(v);
            float[][] uvs = { { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 1 } };
            for( int i = 0; i < 4; i++ ) {
                double[] p = p0.clone();
                p[u] += uvs[i][0] * du;
                p[v] += uvs[i][1] * dv;
                int vi = vBase + i;
                for( int k = 0; k < 3; k++ ) {
                    pos[vi * 3 + k] = (float)p[k];
                    norm[vi * 3 + k] = n.get(k);
                }
                tex[vi * 2] = uvs[i][0];
                tex[vi * 2 + 1] = uvs[i][1];
                color[vi * 4] = LightUtils.red(light) / 15f;
                color[vi * 4 + 1] = LightUtils.green(light) / 15f;
                color[vi * 4 + 2] = LightUtils.blue(light) / 15f;
                color[vi * 4 + 3] = LightUtils.sun(light) / 15f;
            }
            int[] tri = { 0, 1, 2, 0, 2, 3 };
            for( int i = 0; i < 6; i++ ) {
                index[faces * 6 + i] = vBase + tri[i];
            }
            faces++;
        }

        private void ensure( int count ) {
            if( index.length >= count * 6 ) {
                return;
            }
            int cap = Math.max(count, faces * 2);
            pos = Arrays.copyOf(pos, cap * 12);
            norm = Arrays.copyOf(norm, cap * 12);
            tex = Arrays.copyOf(tex, cap * 8);
            color = Arrays.copyOf(color, cap * 16);
            index = Arrays.copyOf(index, cap * 6);
        }

        Mesh build( Mesh mesh ) {
            mesh.setBuffer(VertexBuffer.Type.Position, 3, Arrays.copyOf(pos, faces * 12));
            mesh.setBuffer(VertexBuffer.Type.Normal, 3, Arrays.copyOf(norm, faces * 12));
            mesh.setBuffer(VertexBuffer.Type.TexCoord, 2, Arrays.copyOf(tex, faces * 8));
            mesh.setBuffer(VertexBuffer.Type.Color, 4, Arrays.copyOf(color, faces * 16));
            mesh.setBuffer(VertexBuffer.Type.Index, 3, Arrays.copyOf(index, faces * 6));
            mesh.updateBound();
            mesh.updateCounts();
            return mesh;
        }
    }
}
