/*
 * Two static helpers for one triangle of an indexed triangle-list mesh, meant to be used in turn
 * with the same triangle index. getBarycentricCoord turns a point into weights along the
 * triangle's two edges from its first vertex, and getTextureCoordinate uses those weights to
 * interpolate the triangle's texture coordinates. Both read the vertex indexes as index*3 to
 * index*3+2 of the mesh's index list.
 */
package zenratia.client.ui;

import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Mesh;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.mesh.IndexBuffer;
import com.jme3.util.BufferUtils;

import java.nio.FloatBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeshUtils {
    
    static Logger log = LoggerFactory.getLogger(MeshUtils.class);
    
    public static Vector2f getBarycentricCoord( Mesh mesh, int triangleIndex, Vector3f point ) {
        IndexBuffer ib = mesh.getIndicesAsList();
        VertexBuffer pb = mesh.getBuffer(VertexBuffer.Type.Position);
        FloatBuffer fpb = (FloatBuffer)pb.getData();
        
        // Three indexes per triangle: triangle 2 reads index entries 6, 7 and 8.
        int vertIndex = triangleIndex * 3;
        int i1 = ib.get(vertIndex);
        int i2 = ib.get(vertIndex + 1);
        int i3 = ib.get(vertIndex + 2);
        
        Vector3f v1 = new Vector3f();
        Vector3f v2 = new Vector3f();
        Vector3f v3 = new Vector3f();
        
        BufferUtils.populateFromBuffer(v1, fpb, i1);
        BufferUtils.populateFromBuffer(v2, fpb, i2);
        BufferUtils.populateFromBuffer(v3, fpb, i3);
        
        // Compute vectors        
        Vector3f vr0 = v3.subtract(v1);
        Vector3f vr1 = v2.subtract(v1);
        Vector3f vr2 = point.subtract(v1);

        // Compute dot products
        float dot00 = vr0.dot(vr0);
        float dot01 = vr0.dot(vr1);
        float dot02 = vr0.dot(vr2);
        float dot11 = vr1.dot(vr1);
        float dot12 = vr1.dot(vr2);

        // Compute barycentric coordinates
        float invDenom = 1.0f / (dot00 * dot11 - dot01 * dot01);
        float bu = (dot11 * dot02 - dot01 * dot12) * invDenom;
        // Example: the point at v1 gives (0,0), at v3 gives (1,0), at v2 gives (0,1); inside the
        // triangle u, v and u+v all lie between 0 and 1.
        float bv = (dot00 * dot12 - dot01 * dot02) * invDenom;
        
        return new Vector2f(bu, bv);
    }
    
    public static Vector2f getTextureCoordinate( Mesh mesh, int triangleIndex, Vector2f bary ) {
        IndexBuffer ib = mesh.getIndicesAsList();
        VertexBuffer tb = mesh.getBuffer(VertexBuffer.Type.TexCoord);
        FloatBuffer ftb = (FloatBuffer)tb.getData();
        
        int vertIndex = triangleIndex * 3;
        int i1 = ib.get(vertIndex);
        int i2 = ib.get(vertIndex + 1);
        int i3 = ib.get(vertIndex + 2);
        
        Vector2f uv1 = new Vector2f();
        Vector2f uv2 = new Vector2f();
        Vector2f uv3 = new Vector2f();
        
        BufferUtils.populateFromBuffer(uv1, ftb, i1);
        BufferUtils.populateFromBuffer(uv2, ftb, i2);
        BufferUtils.populateFromBuffer(uv3, ftb, i3);
        
        Vector2f t2 = uv2.subtract(uv1);
        Vector2f t1 = uv3.subtract(uv1);
        
        // uv1 plus u times the edge to uv3 plus v times the edge to uv2; weights (0.5,0.5) give
        // the midpoint of uv2 and uv3.
        Vector2f newUV = uv1.add(t1.mult(bary.x)).add(t2.mult(bary.y));
        
        return newUV;
    }   
}
