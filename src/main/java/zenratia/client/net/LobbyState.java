/*
 * Drives the lobby screen, where a connected player picks or creates a character and enters the
 * world. setPlayer resolves the player entity and starts a job that shows the world's name.
 * Enabling the state opens the window and starts a container that mirrors the player's characters
 * into the list. play triggers the state machine, starts the loading music and shuffled credit
 * blurbs, and runs a WorldPreloader job. When that job completes, it either reports failure to the
 * state machine or attaches the GameSessionState. setPlayer must run before the state is enabled,
 * because onEnable builds the container from ed and player.
 */
package zenratia.client.net;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.CreatedBy;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.fsm.StateMachine;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.lemur.value.DefaultValueRenderer;
import com.simsilica.mworld.World;
import com.simsilica.thread.Job;
import com.simsilica.thread.JobState;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.ProgressState;
import zenratia.client.sound.SoundState;
import zenratia.client.ui.CreditsState;
import zenratia.net.AccountSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LobbyState extends BaseAppState {
 
    static Logger log = LoggerFactory.getLogger(LobbyState.class);
    
    private boolean singlePlayer;
    /**
     * State machine that receives the play, failure and exit triggers.
     */
    private StateMachine<String, String> fsm;
    
    private Container window;
    private ListBox<Entity> characterList;
    private Label worldName;
    
    private World world;
    private EntityData ed;
    private EntityId player;
    
    private CharacterContainer charContainer;
    /**
     * Backing list for the character ListBox; only CharacterContainer adds or removes entries.
     */
    private VersionedList<Entity> characters = new VersionedList<>();
    
    private CharacterEditor charEditor;
    
    /**
     * Credits overlay shown while the world loads; initialize builds it, and startBlurbs and
     * stopBlurbs attach and detach it.
     */
    private CreditsState blurbs;
 
    public LobbyState( boolean singlePlayer, StateMachine<String, String> fsm ) {
        this.fsm = fsm;
        this.singlePlayer = singlePlayer;
        // The state is attached disabled and is enabled later, once a player has been set.
        setEnabled(false);
    }
    
    protected void play() {
        log.info("play");
        
        // With nothing selected, play only logs and returns, so no trigger, music or job starts.
        Entity character = characterList.getSelectedItem();
        if( character == null ) {
            log.info("no character selected");
            return;
        }        
        
        // Trigger the GameStateMachine
        fsm.trigger("play", character.getId());
        
        // Figure out the loading music vs game music
        SoundState sounds = getState(SoundState.class);
        // Loading music starts only if it is not already playing, so a second play call does not
        // restart it.
        if( !sounds.isPlaying("Loading Music") ) {
            sounds.playMusic("Loading Music", 1);
        }
        
        // Bring up the credits state
        startBlurbs();
        
        // Create a progress tracker for the next phase
        ProgressState.ProgressTracker tracker = getState(ProgressState.class).createTracker("enterWorld", "Entering world...");
        
        // Launch a job to preload the world
        WorldPreloader preloader = new WorldPreloader(character.getId(), 
                                                      getState(ConnectionState.class),
                                                      tracker);
        // On error, the blurbs and the tracker are closed and the state machine gets failure with
        // the error. On success, the loading music fades out, the game session is attached, and
        // closing the tracker is queued through the application's task queue.
        preloader.onDone(error->{
                if( error != null ) {
                    stopBlurbs();
                    tracker.close();
                    fsm.trigger("failure", error);
                    return;
                }
                                
                log.info("Starting real game session...");
                
                // Stop the loading music
                sounds.stopAll(5);
                
                getStateManager().attach(new GameSessionState(preloader, singlePlayer));
                getApplication().enqueue(()->{
                    closeTracker(3, tracker);
                });
            });
        // Hands the preloader to the job state to run.
        getState(JobState.class).execute(preloader, 0);  
    }
    
    /**
     * Re-queues itself until left reaches 0. With left at 3 it runs four times, and only the last
     * call closes the tracker and removes the blurbs.
     */
    protected void closeTracker( int left, ProgressState.ProgressTracker tracker ) {
        log.info("closeTracker(" + left + ")");
        if( left > 0 ) {
            getApplication().enqueue(()->{
                closeTracker(left - 1, tracker);
            });
            return;
        }
        tracker.close();
        stopBlurbs();
    }
    
    protected void startBlurbs() {
        // Attaches the blurbs only if they are not already attached.
        if( getStateManager().hasState(blurbs) ) {
            return;
        }
        getStateManager().attach(blurbs);
    }
    
    protected void stopBlurbs() {
        getStateManager().detach(blurbs);
    }
 
    protected void exit() {
        log.info("exit");
        fsm.trigger("exit");
    }
    
    protected void createCharacter() {
        log.info("createCharacter()");
        // Opens the editor with no existing character and passes doCreateCharacter as the editor's
        // callback.
        charEditor.editCharacter(null, this::doCreateCharacter);
    }
    
    protected void doCreateCharacter() {
        log.info("doCreateCharacter()");
        // Reads the name from the editor and asks the account service to create the character; no
        // entity is created here.
        AccountSession account = getState(ConnectionState.class).getService(AccountSession.class);
        account.createCharacter(charEditor.getName());
    }
    
    public void setPlayer( String userId ) {
        ed = getState(ConnectionState.class).getEntityData();
        // The true flag makes getState fail when ConnectionState is not attached.
        world = getState(ConnectionState.class, true).getService(World.class);
 
        // Finds the player as the entity whose Name equals the user id; if none matches, player
        // ends up null and this throws.
        ComponentFilter<Name> filter = Filters.fieldEquals(Name.class, "name", userId);
        setPlayer(ed.findEntity(filter, Name.class));
        if( player == null ) {
            throw new IllegalArgumentException("Player not found:" + userId);
        }    
    }
    
    public void setPlayer( EntityId player ) {
        log.info("setPlayer(" + player + ")");
        ed = getState(ConnectionState.class).getEntityData();
        world = getState(ConnectionState.class, true).getService(World.class);
        
        this.player = player;
        updateInfo();
    }
    
    protected void updateInfo() {    
        // The world entity to name comes from the account session.
        AccountSession account = getState(ConnectionState.class, true).getService(AccountSession.class);
 
        EntityId worldEntity = account.getWorldEntity();
 
        // The Name component is read on a worker and the label is set in runOnUpdate, so the
        // entity lookup stays off the render thread.
        getState(JobState.class).execute(new Job() {
                private Name name;
                @Override
                public void runOnWorker() {
                    name = ed.getComponent(worldEntity, Name.class);                                     
                }
                public double runOnUpdate() {
                    worldName.setText("World: " + name.getName());
                    return 0;
                }
            });
    }
    
    @Override
    protected void initialize(Application app) {
        window = new Container(new BorderLayout(), new ElementId("window"));
        
        Container charMgr = window.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Last, FillMode.Even)), BorderLayout.Position.West);
        charMgr.addChild(new ActionButton(new CallMethodAction(this, "createCharacter")));
        characterList = charMgr.addChild(new ListBox<>(characters));
        characterList.setVisibleItems(10);
        characterList.setCellRenderer(new CharacterRenderer());
        charMgr.addChild(new Label(""));
        
        worldName = window.addChild(new Label("World Name", new ElementId("window.title")), BorderLayout.Position.North);
        worldName.setTextHAlignment(HAlignment.Center);
        
        Container buttons = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)), BorderLayout.Position.South);        
        buttons.addChild(new ActionButton(new CallMethodAction(this, "play")));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "exit")));
        
        Vector2f size = getState(GuiState.class).getGuiSize();
        Vector3f pref = window.getPreferredSize().clone();
        // The window is at least 90% of the GUI size on each axis, never less than its own
        // preferred size; a 1280x720 GUI gives at least 1152x648.
        pref.x = Math.max(size.x * 0.9f, pref.x);
        pref.y = Math.max(size.y * 0.9f, pref.y);
        window.setPreferredSize(pref);
        
        // Create the character editor in case we need it
        this.charEditor = new CharacterEditor();
        
        blurbs = new CreditsState();
        
        String[] messages = new String[] {       
             "When entering a new world for the first time\nloading can take a while.",
             "Town and village placement is purely random and not finalized.",
             "The frequency of points of interest is overly chaotic\n...and placement is sometimes just weird.",
             "For a new world, it may take a while before far generation settles\nand the game may feel sluggish during that time.",
             "While playing, additional far-generation progress will be shown in the lower right corner.",               
             "Thanks for playing the game!!!",
             "Thanks for waiting for the world generation to complete."
         };
               
         // Arrays.asList wraps the array itself, so shuffling the sublist reorders messages in
         // place. The loop below then sees the shuffled order, with the first and last messages
         // kept in their positions.
         List<String> list = Arrays.asList(messages);
         // Keep the first and last
         List<String> sublist = list.subList(1, messages.length-1);
         Collections.shuffle(sublist);
 
         // Each blurb gets a 9-second slot, back to back from time 1: the first runs from 1 to 10,
         // the second from 10 to 19, and the seventh from 55 to 64.
         double duration = 9;
         double nextTime = 1;
         for( String s : messages ) {
             blurbs.addCredit(s, nextTime, nextTime + duration, 0.5, 0.1);
             nextTime += duration;
         }        
    }
    
    @Override
    protected void cleanup(Application app) {
    }
    
    @Override
    protected void onEnable() {
        getState(GuiState.class).center(window);
        GuiGlobals.getInstance().getPopupState().showModalPopup(window);
        // Each enable creates a new container from the current ed and player, and onDisable stops
        // it.
        charContainer = new CharacterContainer(ed, player); 
        charContainer.start();
    }
    
    @Override
    public void update( float tpf ) {
        // Pulls entity changes into the character list on each update while the state is enabled.
        charContainer.update();
    }
    
    @Override
    protected void onDisable() {
        window.removeFromParent();
        charContainer.stop();
    }
 
    /**
     * Tracks entities whose CreatedBy creatorId is the player and that also have a Name, adding
     * them to characters as they appear and removing them as they go.
     */
    private class CharacterContainer extends EntityContainer<Entity> {
        public CharacterContainer( EntityData ed, EntityId player ) {
            super(ed, Filters.fieldEquals(CreatedBy.class, "creatorId", player), CreatedBy.class, Name.class);
        }
 
        @Override
        protected Entity addObject( Entity e ) {
            characters.add(e);
            return e;
        }
 
        /**
         * Changes to the components of a tracked character leave the list as it is.
         */
        @Override
        protected void updateObject( Entity object, Entity e ) {
            // NOP
        }
 
        @Override
        protected void removeObject( Entity object, Entity e ) {
            characters.remove(e);
        }
    }
    
    private class CharacterRenderer extends DefaultValueRenderer<Entity> {
    
        @Override
        protected String valueToString( Entity value ) {
            // Shows a character by its Name component.
            return value.get(Name.class).getName();
        }
    
        @Override
        public Panel getView( Entity value, boolean selected, Panel existing ) {
            // Returns the default view unchanged.
            Panel result = super.getView(value, selected, existing);
 
            return result;
        }
    }
}
