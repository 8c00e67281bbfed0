package zenratia.net;

import java.util.List;

import com.jme3.network.service.rmi.Asynchronous;
import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.EntityId;

/**
 *  Told by the server about the in-game session.  Calls arrive on a network
 *  thread.
 */
public interface GameSessionListener {

    @Asynchronous
    public void setAvatar( EntityId avatar );

    @Asynchronous
    public void newConsoleMessage( String msg );

    /**
     * PromptType and Option go with Java serialization, registered in NetClasses.
     */
    @Asynchronous
    public void showPrompt( EntityId target, PromptType type, String prompt );

    @Asynchronous
    public void showOptions( EntityId target, List<Option<EntityId>> options );
}
