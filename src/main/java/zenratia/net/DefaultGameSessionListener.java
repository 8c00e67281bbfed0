package zenratia.net;

import java.util.List;

import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.EntityId;

/**
 *  A GameSessionListener that does nothing, for subclasses that want only
 *  some of the calls.
 */
public class DefaultGameSessionListener implements GameSessionListener {

    /**
     * Like every call here, it arrives on a network thread, so an override must not assume another
     * thread.
     */
    @Override
    public void setAvatar( EntityId avatar ) {
    }

    @Override
    public void newConsoleMessage( String msg ) {
    }

    @Override
    public void showPrompt( EntityId target, PromptType type, String prompt ) {
    }

    @Override
    public void showOptions( EntityId target, List<Option<EntityId>> options ) {
    }
}
