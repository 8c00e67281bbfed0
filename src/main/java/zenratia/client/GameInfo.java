/*
 * Holds a saved game's world directory as a path string, a user id, and two entity ids, as written
 * and read by ConfigurationState under one key prefix.
 */
package zenratia.client;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityId;

import java.io.File;

public class GameInfo {

    public String worldDir;
    public String userId;
    public EntityId userEntity;
    public EntityId character;

    public GameInfo() {
    }

    public GameInfo( File worldDir, String userId, EntityId userEntity, EntityId character ) {
        // Only the File's path text is kept; a null File throws NullPointerException here.
        this.worldDir = worldDir.toString();
        this.userId = userId;
        this.userEntity = userEntity;
        this.character = character;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper( this.getClass().getSimpleName() )
            .add( "worldDir", worldDir )
            .add( "userId", userId )
            .add( "userEntity", userEntity )
            .add( "character", character )
            .toString();
    }

}
