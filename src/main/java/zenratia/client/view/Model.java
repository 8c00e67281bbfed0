package zenratia.client.view;

import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;

/**
 *  Model stateless interface.
 *
 */
public interface Model
{
    /**
     *  Returns the unique ID of the entity that this model
     *  belongs to.
     */
    public EntityId getEntityId();
    
    /**
     *  Sets the spawn position for this model.
     */
    public void setPosition( SpawnPosition position );
    
    /**
     *  Updates the collision shape for this model.
     */
    public void setShape( ShapeInfo shape );
 
    /**
     *  Updates the visibility of the scene graph aspect of this model.
     */
    public void setVisible( boolean visible );
}
