package zenratia.net;

import java.util.List;

import com.jme3.network.service.rmi.Asynchronous;

/**
 *  Told by the server about the login and account state of a connection.
 *  Calls arrive on a network thread.
 */
public interface AccountListener {

    /**
     *  Asks the client to log in.  caps names the authenticators the server
     *  accepts (the HashAuthenticator names and "token").
     */
    @Asynchronous
    public void challenge( String randomSalt, List<String> caps );

    /**
     * The answer to AccountSession.login().
     */
    @Asynchronous
    public void loginStatus( boolean loggedIn, String message );

    /**
     * The answer to AccountSession.createAccount().
     */
    @Asynchronous
    public void accountStatus( boolean success, String message );
}
