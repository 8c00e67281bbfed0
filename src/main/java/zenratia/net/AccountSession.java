package zenratia.net;

import java.util.Map;

import com.jme3.network.service.rmi.Asynchronous;
import com.simsilica.es.EntityId;

/**
 *  The account side of a connection to the game server: login, account
 *  creation, characters and entering the world.  The server shares one for
 *  each connection and answers through the AccountListener.
 */
public interface AccountSession {

    /**
     *  Logs in with credentials keyed by authenticator name.  The result comes
     *  back as AccountListener.loginStatus().
     */
    @Asynchronous
    public void login( String userId, Map<String, Object> credentials );

    /**
     *  Creates an account whose credentials hold the hashed password keyed by
     *  authenticator name.  The result comes back as AccountListener.accountStatus().
     */
    @Asynchronous
    public void createAccount( String userId, Map<String, Object> credentials );

    /**
     *  The logged in user's entity, null before login.
     */
    public EntityId getUserEntity();

    /**
     * Not asynchronous, so a call waits for the server's answer, like getUserEntity() and
     * enterWorld().
     */
    public EntityId getWorldEntity();

    /**
     *  Creates a character of the logged in user, with a spawn position.
     */
    @Asynchronous
    public void createCharacter( String name );

    /**
     *  Makes the character the connection's avatar.  Throws if the character
     *  does not belong to the user.
     */
    public void enterWorld( EntityId characterId );
}
