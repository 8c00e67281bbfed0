package zenratia.net;

import com.jme3.network.service.rmi.Asynchronous;
import com.simsilica.es.EntityId;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

/**
 *  The in-game side of a connection to the game server.  The server shares
 *  one for each connection and answers through the GameSessionListener.
 */
public interface GameSession {

    /**
     *  Asks the server to run the named action of the target entity with the
     *  arguments, which must be network serializable.
     */
    @Asynchronous
    public void runAction( EntityId target, String action, Object... args );

    /**
     *  Runs a line on this connection's server shell; the output comes back as
     *  GameSessionListener.newConsoleMessage().
     */
    @Asynchronous
    public void executeShell( String line );

    /**
     *  The character entered with AccountSession.enterWorld(), else null.
     */
    public EntityId getAvatar();

    /**
     *  Stores the blueprint as an entity of the avatar, a new one if its id is null.
     */
    @Asynchronous
    public void saveBlueprintData( BlueprintData blueprint );

    /**
     *  Stores the clothing design as an entity of the avatar, a new one if its id is null.
     */
    @Asynchronous
    public void saveClothingData( ClothingData clothing );

    /**
     * Not asynchronous: the call waits for the server to return the cells of the id.
     */
    public CellArray getCellArray( CellArrayId id );
}
