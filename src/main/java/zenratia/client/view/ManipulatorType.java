package zenratia.client.view;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 *  Converts raw input events into manipulation events that
 *  will be transformed by the entity-specific Manipulator
 *  implementations.
 *
 */
public interface ManipulatorType
{
    public void setTarget( EntityId target );
    
    /**
     * Called whenever the eye position or camera facing changes.
     */
    public void viewChanged( Vec3d pos, Quatd facing );
    public void update( float tpf );
    /**
     * pressed is true on press and false on release. Implementations act on both.
     */
    public void activate( boolean pressed );
    public void altActivate( boolean pressed );
    public void change( int delta );
    
}
