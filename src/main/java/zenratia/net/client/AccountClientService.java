/*
 * Forwards each account call to the AccountSession the server shares through RMI, and passes the
 * server's AccountListener calls on to every registered listener. onInitialize must run first,
 * since it looks up the RMI service and shares the Dispatcher; after that, each forwarding call
 * fetches the remote session again through getDelegate. A createAccount call with a callback keeps
 * the callback in pendingCreate until the next accountStatus answer arrives.
 */
package zenratia.net.client;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;
import com.simsilica.es.EntityId;

import zenratia.net.AccountListener;
import zenratia.net.AccountSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The client side of the server's account session: passes calls to the
 *  server and hands the server's answers to the account listeners.
 */
public class AccountClientService extends AbstractClientService implements AccountSession {

    static Logger log = LoggerFactory.getLogger(AccountClientService.class);

    private RmiClientService rmi;
    /**
     * A copy-on-write list, so the Dispatcher's loops on the network thread run over a snapshot,
     * and listeners may be added or removed meanwhile, even from inside a callback.
     */
    private final List<AccountListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Written on the caller's thread and read on the network thread, hence volatile; it holds at
     * most one callback at a time.
     */
    private volatile BiConsumer<Boolean, String> pendingCreate;

    public AccountClientService() {
    }

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        this.rmi = getService(RmiClientService.class);
        // The Dispatcher is what the server's challenge, loginStatus and accountStatus calls reach
        // on this client.
        rmi.share(new Dispatcher(), AccountListener.class);
    }

    public void addAccountListener( AccountListener l ) {
        listeners.add(l);
    }

    public void removeAccountListener( AccountListener l ) {
        listeners.remove(l);
    }

    protected AccountSession getDelegate() {
        // Null until the server has shared its AccountSession, so every forwarding method throws
        // IllegalStateException before then.
        AccountSession result = rmi.getRemoteObject(AccountSession.class);
        if( result == null ) {
            throw new IllegalStateException("No account session from the server yet");
        }
        return result;
    }

    @Override
    public void login( String userId, Map<String, Object> credentials ) {
        getDelegate().login(userId, credentials);
    }

    @Override
    public void createAccount( String userId, Map<String, Object> credentials ) {
        getDelegate().createAccount(userId, credentials);
    }

    /**
     *  Creates the account; the callback gets the result (on a network thread)
     *  before the account listeners do.
     */
    public void createAccount( String userId, Map<String, Object> credentials,
                               BiConsumer<Boolean, String> callback ) {
        // Stored before the request goes out, so the answer cannot arrive ahead of the callback.
        this.pendingCreate = callback;
        createAccount(userId, credentials);
    }

    @Override
    public EntityId getUserEntity() {
        // Not marked asynchronous in AccountSession, so this waits for the server's reply;
        // getWorldEntity and enterWorld wait the same way.
        return getDelegate().getUserEntity();
    }

    @Override
    public EntityId getWorldEntity() {
        return getDelegate().getWorldEntity();
    }

    @Override
    public void createCharacter( String name ) {
        getDelegate().createCharacter(name);
    }

    @Override
    public void enterWorld( EntityId characterId ) {
        getDelegate().enterWorld(characterId);
    }

    private class Dispatcher implements AccountListener {
        @Override
        public void challenge( String randomSalt, List<String> caps ) {
            for( AccountListener l : listeners ) {
                l.challenge(randomSalt, caps);
            }
        }

        @Override
        public void loginStatus( boolean loggedIn, String message ) {
            for( AccountListener l : listeners ) {
                l.loginStatus(loggedIn, message);
            }
        }

        @Override
        public void accountStatus( boolean success, String message ) {
            // Taking and clearing the callback first means it fires for only one answer, and it
            // runs before the listeners.
            BiConsumer<Boolean, String> callback = pendingCreate;
            pendingCreate = null;
            if( callback != null ) {
                callback.accept(success, message);
            }
            for( AccountListener l : listeners ) {
                l.accountStatus(success, message);
            }
        }
    }
}
