/*
 * Extends the mblock geometry factory so meshes whose material type name starts with "flame" get a
 * larger bounding box before the parent sets it; other material types pass through unchanged.
 */
package zenratia.client.view.geom;

import com.jme3.material.Material;
import com.jme3.math.Vector3f;
import com.jme3.scene.Mesh;
import com.simsilica.mblock.geom.GeometryFactory;
import com.simsilica.mblock.geom.MaterialType;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZenratiaGeometryFactory extends GeometryFactory
{
    static Logger log = LoggerFactory.getLogger( ZenratiaGeometryFactory.class );
 
    public ZenratiaGeometryFactory( boolean allowCollisions, Map<String, Material> materials ) {
        super(allowCollisions, materials);
    }

    /**
     * Edits the caller's min and max vectors in place, so the caller sees the enlarged values too.
     */
    @Override
    protected void setBound( MaterialType mt, Mesh mesh, Vector3f min, Vector3f max ) {
        if( log.isTraceEnabled() )
            log.trace( "setBound(" + mt + ", " + min + ", " + max + ")" );
 
        // Widen and heighten the bounds of flame materials.
        if( mt.getName().startsWith("flame") ) {
            // Min y is untouched, so the box grows only upward: (0,0,0)-(1,1,1) becomes
            // (-0.5,0,-0.5)-(1.5,2,1.5).
            min.x -= 0.5f;
            min.z -= 0.5f;
            max.x += 0.5f;
            max.y += 1f;
            max.z += 0.5f;
        }
 
        super.setBound( mt, mesh, min, max );
    }
}
