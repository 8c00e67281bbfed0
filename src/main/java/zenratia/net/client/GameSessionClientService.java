/*
 * Forwards each GameSession call to the session the server shares through RMI, and hands every
 * server call on GameSessionListener to each registered listener through the Dispatcher.
 * onInitialize must run before any other call, because it sets rmi and shares the Dispatcher.
 * Calls marked asynchronous in GameSession (runAction, executeShell and the two saves) return at
 * once; getAvatar and getCellArray wait for the server's reply.
 */
package zenratia.net.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;
import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.EntityId;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

import zenratia.net.BlueprintData;
import zenratia.net.ClothingData;
import zenratia.net.GameSession;
import zenratia.net.GameSessionListener;

/**
 *  The client side of the server's game session: passes calls to the server
 *  and hands the server's calls to the game session listeners.
 */
public class GameSessionClientService extends AbstractClientService implements GameSession {

    private RmiClientService rmi;
    /**
     * Copy-on-write, so listeners can be added or removed while the Dispatcher iterates on a
     * network thread.
     */
    private final List<GameSessionListener> listeners = new CopyOnWriteArrayList<>();

    public GameSessionClientService() {
    }

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        this.rmi = getService(RmiClientService.class);
        rmi.share(new Dispatcher(), GameSessionListener.class);
    }

    public void addGameSessionListener( GameSessionListener l ) {
        listeners.add(l);
    }

    public void removeGameSessionListener( GameSessionListener l ) {
        listeners.remove(l);
    }

    protected GameSession getDelegate() {
        // Null until the server has shared its GameSession, so each forwarding method throws
        // IllegalStateException before then.
        GameSession result = rmi.getRemoteObject(GameSession.class);
        if( result == null ) {
            throw new IllegalStateException("No game session from the server yet");
        }
        return result;
    }

    @Override
    public void runAction( EntityId target, String action, Object... args ) {
        // The varargs go to the server as one array; each element has to be a type the network
        // Serializer can write, such as those NetClasses registers.
        getDelegate().runAction(target, action, args);
    }

    @Override
    public void executeShell( String line ) {
        // The shell's output arrives later through the Dispatcher's newConsoleMessage, not as a
        // return value.
        getDelegate().executeShell(line);
    }

    @Override
    public EntityId getAvatar() {
        return getDelegate().getAvatar();
    }

    @Override
    public void saveBlueprintData( BlueprintData blueprint ) {
        // A null id in the blueprint asks the server for a new entity rather than an update.
        getDelegate().saveBlueprintData(blueprint);
    }

    @Override
    public void saveClothingData( ClothingData clothing ) {
        getDelegate().saveClothingData(clothing);
    }

    @Override
    public CellArray getCellArray( CellArrayId id ) {
        return getDelegate().getCellArray(id);
    }

    private class Dispatcher implements GameSessionListener {
        @Override
        public void setAvatar( EntityId avatar ) {
            for( GameSessionListener l : listeners ) {
                l.setAvatar(avatar);
            }
        }

        @Override
        public void newConsoleMessage( String msg ) {
            for( GameSessionListener l : listeners ) {
                l.newConsoleMessage(msg);
            }
        }

        @Override
        public void showPrompt( EntityId target, PromptType type, String prompt ) {
            for( GameSessionListener l : listeners ) {
                l.showPrompt(target, type, prompt);
            }
        }

        @Override
        public void showOptions( EntityId target, List<Option<EntityId>> options ) {
            for( GameSessionListener l : listeners ) {
                l.showOptions(target, options);
            }
        }
    }
}
