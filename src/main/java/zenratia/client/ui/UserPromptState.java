/*
 * Shows prompts from the game session as popup windows, one per target entity, and sends the
 * player's chosen option back to the session. A SessionObserver registered with GameSessionState
 * receives prompt text and option lists and queues them onto the application thread. There,
 * updatePrompt and updateOptions create or refresh the matching Prompt in activePrompts, and
 * either attach its window or, while this state is disabled, call sessionState.openPrompt().
 * Enabling attaches every stored window and requests the cursor, and disabling detaches and
 * discards them. Closing the last remaining prompt calls sessionState.closePrompt().
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.event.PopupState;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.state.MessageState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import zenratia.client.GameSessionState;
import zenratia.client.PerspectiveGuiState;
import zenratia.net.DefaultGameSessionListener;
import zenratia.net.GameSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserPromptState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(UserPromptState.class);

    private PerspectiveGuiState gui;
    private GameSessionState sessionState;
    private GameSession session;
    private SessionObserver sessionObserver = new SessionObserver();
    /**
     * Maps a target entity to a screen position for List and Radial menus; when null, those menus
     * are centered on the GUI instead.
     */
    private Function<EntityId, Vector3f> locationFunction;

    /**
     * Keyed by target entity, so a second prompt for the same target updates the existing window
     * rather than opening another.
     */
    private Map<EntityId, Prompt> activePrompts = new HashMap<>();

    /**
     * Starting disabled means no cursor request is made and no window is shown until the state is
     * first enabled.
     */
    public UserPromptState() {
        setEnabled(false);
    }

    public void setLocationFunction( Function<EntityId, Vector3f> locationFunction ) {
        this.locationFunction = locationFunction;
    }

    /**
     * Compares by reference, so only the caller that installed the current function can clear it;
     * a stale caller leaves a newer function in place.
     */
    public void clearLocationFunction( Function<EntityId, Vector3f> locationFunction ) {
        if( this.locationFunction == locationFunction ) {
            this.locationFunction = null;
        }
    }

    public Function<EntityId, Vector3f> getLocationFunction() {
        return locationFunction;
    }

    /**
     * Unlike closePrompt, this does not call sessionState.closePrompt() even though no prompts
     * remain.
     */
    public void clear() {
        for( Prompt prompt : activePrompts.values() ) {
            prompt.detach();
        }
        activePrompts.clear();
    }

    @Override
    protected void initialize( Application app ) {
        // The true flag makes the lookup fail if the state is not attached, so both states are
        // required before initialize.
        gui = getState(PerspectiveGuiState.class, true);
        sessionState = getState(GameSessionState.class, true);
        sessionState.addGameSessionListener(sessionObserver);
        // Captured once here; OptionAction uses it to run the chosen action.
        this.session = sessionState.getGameSession();
    }

    @Override
    protected void cleanup( Application app ) {
        sessionState.removeGameSessionListener(sessionObserver);
    }

    @Override
    protected void onEnable() {
        log.info("onEnable()");
        // The cursor request is keyed by this state object, and onDisable releases it with the
        // same key.
        GuiGlobals.getInstance().requestCursorEnabled(this);
        for( Prompt prompt : activePrompts.values() ) {
            // Windows built while disabled are shown here; each prompt already has a window
            // because it is only created through updatePrompt or updateOptions.
            prompt.attach();
        }
    }

    @Override
    protected void onDisable() {
        log.info("onDisable()");
        GuiGlobals.getInstance().releaseCursorEnabled(this);

        for( Prompt prompt : activePrompts.values() ) {
            prompt.detach();
        }
        // Prompts do not survive a disable/enable cycle, and no sessionState.closePrompt() call is
        // made for them.
        activePrompts.clear();
    }

    /**
     * With create false this returns null for an unknown target; with true a new, windowless
     * Prompt is stored before being returned.
     */
    protected Prompt getPrompt( EntityId target, boolean create ) {
        Prompt result = activePrompts.get(target);
        if( result == null && create ) {
            result = new Prompt(target);
            activePrompts.put(target, result);
        }
        return result;
    }

    protected void closePrompt( Prompt prompt ) {
        // Removes through the values view because the caller holds the Prompt, not its key.
        activePrompts.values().remove(prompt);
        prompt.detach();
        // Only the last prompt to close notifies the session state, so several targets can be open
        // at once.
        if( activePrompts.isEmpty() ) {
            sessionState.closePrompt();
        }
    }

    protected void updatePrompt( EntityId target, PromptType type, String promptText ) {
        // Message prompts only add a pink line to the message log and create no window or map
        // entry.
        if( type == PromptType.Message ) {
            getState(MessageState.class).addMessage(promptText, ColorRGBA.Pink);
            return;
        }
        Prompt prompt = getPrompt(target, true);
        prompt.updatePrompt(type, promptText);
        // While disabled the window is built and stored but not shown here; onEnable attaches it
        // later.
        if( !isEnabled() ) {
            sessionState.openPrompt();
        } else {
            prompt.attach();
        }
    }

    /**
     * Same flow as updatePrompt, so options and prompt text for one target may arrive in either
     * order.
     */
    protected void updateOptions( EntityId target, List<Option<EntityId>> options ) {
        Prompt prompt = getPrompt(target, true);
        prompt.updateOptions(options);
        if( !isEnabled() ) {
            sessionState.openPrompt();
        } else {
            prompt.attach();
        }
    }

    /**
     * Holds one target's window. List and Radial share the context-menu layout, Dialog uses a
     * BorderLayout, and optionContainer is kept across window rebuilds.
     */
    private class Prompt {
        EntityId target;
        /**
         * Defaults to List so options arriving before any text still get a context menu.
         */
        PromptType type = PromptType.List;
        String promptText;
        List<Option<EntityId>> options;
        Container window;
        Label firstLineLabel;
        Label promptLabel;
        Container optionContainer;
        /**
         * Applied as the window's local scale and used to convert preferred size to and from
         * screen units.
         */
        float scale = 1f;

        public Prompt( EntityId target ) {
            this.target = target;
        }

        public boolean isVisible() {
            return window != null && window.getParent() != null;
        }

        /**
         * Splits text into a heading and a body at one line break, for example "Title\nBody" gives
         * "Title" and "Body"; null gives two nulls.
         */
        protected String[] split( String s ) {
            if( s == null ) {
                return new String[] {null, null};
            }

            // Takes the later of the first '\n' and the first '\r'; it is negative only when
            // neither occurs.
            int split = Math.max(s.indexOf('\n'), s.indexOf('\r'));
            // With no break, or a break as the final character such as "Title\n", the whole string
            // is the heading and the body is null.
            if( split < 0 || split >= s.length() - 1 ) {
                return new String[] {s, null};
            }

            String first = s.substring(0, split);
            String rest = s.substring(split+1);

            return new String[] {first, rest};
        }

        protected void resetWindow() {

            // The old window leaves the scene before a new Container always replaces it.
            if( window != null ) {
                window.removeFromParent();
            }

            switch( type ) {
                case Radial:
                case List:
                    createContextMenu();
                    break;
                case Dialog:
                    createDialog();
                    break;
            }
        }

        protected void createContextMenu() {

            ElementId base = new ElementId("contextMenu.window");
            window = new Container(base.child("container"));
            window.setLocalScale(scale);

            // A null firstLineLabel tells updatePrompt to set the full text on promptLabel without
            // splitting.
            firstLineLabel = null;
            promptLabel = window.addChild(
                    new Label(promptText, base.child("title.label")));

            // Reusing the existing optionContainer keeps already-built option buttons when the
            // layout type changes.
            if( optionContainer != null ) {
                window.addChild(optionContainer);
            } else {
                optionContainer = window.addChild(new Container(base.child("option.container")));
            }
        }

        protected void createDialog() {
            ElementId base = new ElementId("dialog.window");
            window = new Container(new BorderLayout(), base.child("container"));
            window.setInsets(new Insets3f(5, 5, 5, 5));
            window.setBorder(new QuadBackgroundComponent(new ColorRGBA(0.01f, 0.1f, 0.01f, 0.9f)));
            window.setLocalScale(scale);

            // The first line becomes the heading and the rest the body, which stays null if there
            // is no break.
            String[] text = split(promptText);

            firstLineLabel = window.addChild(new Label(text[0], base.child("heading.label")),
                    BorderLayout.Position.North);
            promptLabel = window.addChild(new Label(text[1], base.child("label")),
                    BorderLayout.Position.Center);

            if( optionContainer != null ) {
                window.addChild(optionContainer, BorderLayout.Position.South);
            } else {
                optionContainer = window.addChild(new Container(base.child("option.container")),
                        BorderLayout.Position.South);
            }
        }

        protected void attach() {
            // Guard keeps a visible window from being shown twice. A click outside closes the
            // popup and runs closePrompt; the zero-alpha colour keeps the click blocker invisible.
            if( window.getParent() == null ) {
                GuiGlobals.getInstance().getPopupState().showPopup(window, PopupState.ClickMode.ConsumeAndClose, (o)->{ closePrompt(this); }, new ColorRGBA(1f, 0f, 0f, 0f));
            }
        }

        protected void detach() {
            window.removeFromParent();
        }

        protected void resetPosition() {
            // Clearing first makes getPreferredSize recompute from content instead of returning a
            // size forced by an earlier Dialog layout.
            window.setPreferredSize(null);
            Vector3f pref = window.getPreferredSize().mult(scale);

            Vector2f size = gui.getGuiSize();
            switch( type ) {
                case Radial:
                case List:
                    Vector3f loc = null;
                    if( locationFunction != null ) {
                        // The returned vector's z is overwritten in place with the window's
                        // current z.
                        loc = locationFunction.apply(target);
                        loc.z = window.getLocalTranslation().z;
                    } else {
                        // Centered horizontally, with y at the top edge; for a 1280x720 GUI and a
                        // 200x100 window this gives (540, 410, 100).
                        loc = new Vector3f(size.x * 0.5f - pref.x * 0.5f, size.y * 0.5f + pref.y * 0.5f, 100f);
                    }
                    log.info("Target location:" + loc);
                    window.setLocalTranslation(loc);
                    break;
                case Dialog:
                    // Anchored 10% in from the left and 10% below the top, and sized at least 40%
                    // of the GUI each way: 1280x720 with pref 300x100 gives 512x288.
                    window.setLocalTranslation(size.x * 0.1f, size.y * 0.9f, 100f);
                    float x = Math.max(size.x * 0.4f, pref.x);
                    float y = Math.max(size.y * 0.4f, pref.y);
                    // Divided by scale because the preferred size is in local units that the local
                    // scale then multiplies.
                    window.setPreferredSize(new Vector3f(x / scale, y / scale, pref.z / scale));
                    break;
            }
        }

        public void updatePrompt( PromptType type, String promptText ) {

            // Rebuilds when the type changes or no window exists yet; text is reapplied only when
            // it differs, but the window is always repositioned.
            if( this.type != type || window == null ) {
                this.type = type;

                resetWindow();
            }

            if( !Objects.equals(this.promptText, promptText) ) {
                this.promptText = promptText;

                // A non-null firstLineLabel means the Dialog layout, which shows the text split
                // into two labels.
                if( firstLineLabel != null ) {
                    String[] text = split(promptText);
                    firstLineLabel.setText(text[0]);
                    promptLabel.setText(text[1]);
                } else {
                    promptLabel.setText(promptText);
                }
            }

            resetPosition();
        }

        public void updateOptions( List<Option<EntityId>> options ) {
            if( window == null ) {
                // Try to build one so we can know the size so we can position it.
                resetWindow();
            }
            this.options = options;
            // Old buttons are removed, then one button per option, then a trailing Close (Dialog)
            // or Cancel (otherwise) button.
            optionContainer.clearChildren();
            for( Option<EntityId> option : options ) {
                optionContainer.addChild(new ActionButton(new OptionAction(this, option)));
            }

            if( type == PromptType.Dialog ) {
                optionContainer.addChild(new ActionButton(new CloseAction(this, "Close")));
            } else {
                optionContainer.addChild(new ActionButton(new CloseAction(this, "Cancel")));
            }

            // Repositioned because the new buttons change the preferred size used for centering
            // and dialog sizing.
            resetPosition();
        }
    }

    private class OptionAction extends Action {
        Prompt prompt;
        Option<EntityId> option;

        public OptionAction( Prompt prompt, Option<EntityId> option ) {
            this.prompt = prompt;
            this.option = option;
            // The option's display text becomes the button label.
            setName(option.getDisplay());
        }

        @Override
        public void execute( Button source ) {
            log.info("run:" + option);
            EntityId target = option.getTarget();
            // An option without its own target acts on the entity the prompt belongs to.
            if( target == null ) {
                target = prompt.target;
            }

            session.runAction(target, option.getActionId(), option.getParameters());
            // Closing after sending may notify the session state if this was the last prompt.
            closePrompt(prompt);
        }
    }

    /**
     * Closes the prompt without running any action.
     */
    private class CloseAction extends Action {
        private Prompt prompt;

        public CloseAction( Prompt prompt, String name ) {
            super(name);
            this.prompt = prompt;
        }

        @Override
        public void execute( Button source ) {
            closePrompt(prompt);
        }
    }

    /**
     * Callbacks only log and enqueue, so all window changes happen on the application's update
     * thread.
     */
    private class SessionObserver extends DefaultGameSessionListener {
        public void setAvatar( EntityId avatar ) {
            log.info("setAvatar(" + avatar + ")");
        }

        public void showPrompt( EntityId target, PromptType type, String prompt ) {
            log.info("showPrompt(" + target + ", " + type + ", " + prompt + ")");
            getApplication().enqueue(()->{
                updatePrompt(target, type, prompt);
            });
        }

        public void showOptions( EntityId target, List<Option<EntityId>> options ) {
            log.info("showOptions(" + target + ", " + options + ")");
            getApplication().enqueue(()->{
                updateOptions(target, options);
            });
        }
    }
}
