/*
 * Builds the in-game client on top of an established connection. initialize() pulls the entity
 * data, world, session and remote time source from ConnectionState and builds the geometry
 * factories and game systems. It then attaches the view and menu states through add(), which
 * records them in attach order, and maps the in-game keys to this state's methods by name. Only
 * after that does it tell NetworkState that entering succeeded and release the preloader. The
 * fields open and miscPopup track the single open menu or popup, and setPlaying() turns avatar
 * input off while either is set. cleanup() undoes initialize in reverse.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.AppState;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.Material;
import com.jme3.renderer.Camera;
import com.jme3.scene.Geometry;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ethereal.TimeSource;
import com.simsilica.ext.mphys.ShapeFactoryRegistry;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.mblock.geom.GeometryFactory;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mworld.World;
import com.simsilica.mworld.view.FarTerrainState;
import com.simsilica.mworld.view.FogSettings;
import com.simsilica.mworld.view.PointCloudState;
import com.simsilica.mworld.view.TerrainState;
import com.simsilica.mworld.view.TreeState;
import com.simsilica.state.BlackboardState;
import com.simsilica.state.CameraState;
import com.simsilica.state.GameSystemsState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import zenratia.GameConstants;
import zenratia.client.net.ConnectionState;
import zenratia.client.net.NetworkState;
import zenratia.client.net.WorldPreloader;
import zenratia.client.ui.ContainerViewState;
import zenratia.client.ui.FlyOverState;
import zenratia.client.ui.HelpMenuState;
import zenratia.client.ui.InGameMenuState;
import zenratia.client.ui.PlayerMenuState;
import zenratia.client.ui.UserPromptState;
import zenratia.client.view.*;
import zenratia.client.view.geom.ZenratiaGeometryFactory;
import zenratia.net.GameSession;
import zenratia.net.GameSessionListener;
import zenratia.net.client.GameSessionClientService;
import zenratia.world.WorldTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The running game session.  Takes the world that the WorldPreloader
 *  loaded, attaches the in-game states, maps the in-game function keys
 *  and switches between playing and the in-game menus and popups.
 *  At most one menu or popup is open at a time, besides a context menu
 *  over the inventory; while one is open the avatar's input is off and
 *  the cursor shows.
 */
public class GameSessionState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(GameSessionState.class);

    /**
     * Read by the constructor and by initialize(), then released at the end of initialize().
     */
    private WorldPreloader preloader;
    private boolean singlePlayer;
    private String worldName;

    private ConnectionState connection;
    private EntityData ed;
    private World world;
    private GameSession session;
    private TimeSource timeSource;
    private GeometryFactory geomFactory;
    private GeometryFactory modelGeomFactory;
    /**
     * Accepts every geometry; only handed out through getCarveIncludes().
     */
    private Predicate<Geometry> carveIncludes = geom -> true;
    private ShapeFactoryRegistry<MBlockShape> shapeFactory = new ShapeFactoryRegistry<>();
    private WorldTime worldTime = new WorldTime();

    /**
     * Every state attached through add(), in attach order; cleanup() walks it backwards so later
     * states go first.
     */
    private List<AppState> states = new ArrayList<>();
    /**
     * The menu state currently shown, or null. Set by open() and by toggleBlockPalette(), and
     * cleared only in closeOpen().
     */
    private AppState open;
    /**
     * A panel passed to openMiscPopup(); closeOpen() closes it through Lemur's popup state.
     */
    private Panel miscPopup;

    public GameSessionState( WorldPreloader preloader, boolean singlePlayer ) {
        this.preloader = preloader;
        this.singlePlayer = singlePlayer;
        this.worldName = preloader.getWorldName();
    }

    /**
     * This and the other getters filled from the connection return null until initialize() has
     * run.
     */
    public EntityData getEntityData() {
        return ed;
    }

    public TimeSource getTimeSource() {
        return timeSource;
    }

    public GameSession getGameSession() {
        return session;
    }

    public World getWorld() {
        return world;
    }

    public GeometryFactory getGeometryFactory() {
        return geomFactory;
    }

    public GeometryFactory getModelGeometryFactory() {
        return modelGeomFactory;
    }

    public Predicate<Geometry> getCarveIncludes() {
        return carveIncludes;
    }

    public ShapeFactoryRegistry<MBlockShape> getShapeFactory() {
        return shapeFactory;
    }

    public WorldTime getTimeSettings() {
        return worldTime;
    }

    public String getWorldName() {
        return worldName;
    }

    public boolean isSinglePlayer() {
        return singlePlayer;
    }

    /**
     * Uses the connection set in initialize(), so it can only be called after that.
     */
    public void addGameSessionListener( GameSessionListener l ) {
        connection.getService(GameSessionClientService.class).addGameSessionListener(l);
    }

    public void removeGameSessionListener( GameSessionListener l ) {
        connection.getService(GameSessionClientService.class).removeGameSessionListener(l);
    }

    /**
     *  "returnToGame" closes whatever menu or popup is open, "openSettingsMenu"
     *  opens the settings screen.
     */
    public void trigger( String event ) {
        log.info("trigger(" + event + ")");
        switch( event ) {
            case "returnToGame":
                returnToGame();
                break;
            case "openSettingsMenu":
                open(getState(GameSettingsState.class));
                break;
            default:
                log.warn("Unknown event:" + event);
        }
    }

    /**
     *  Leaves the world: the network state goes back to the lobby and this
     *  state detaches with all of the in-game states.
     */
    public void exit() {
        // Returning to the game first closes any menu or popup and turns avatar input back on
        // before the network state moves back and this state detaches.
        log.info("exit()");
        returnToGame();
        getState(NetworkState.class).trigger(NetworkState.T_BACK);
        // Detaching runs cleanup(), which disables and detaches every state this session added.
        getStateManager().detach(this);
    }

    public void openMiscPopup( Panel popup ) {
        // open(null) closes any open state, the prompt and an earlier popup without touching the
        // avatar's input.
        open(null);
        miscPopup = popup;
        setPlaying(false);
    }

    public void closeMiscPopup() {
        returnToGame();
    }

    /**
     *  The inventory's context menu shows beside its item, so the inventory
     *  (and the player menu around it) stays open under it.
     */
    public void openPrompt() {
        // The prompt is enabled without becoming open, so open keeps pointing at the inventory or
        // player menu and input stays off.
        if( getState(ContainerViewState.class).isEnabled() ) {
            getState(UserPromptState.class).setEnabled(true);
        } else {
            open(getState(UserPromptState.class));
        }
    }

    public void closePrompt() {
        getState(UserPromptState.class).setEnabled(false);
        // When the prompt sat over the inventory it was never open, so closing it leaves that
        // inventory showing and input still off.
        if( open == getState(UserPromptState.class) ) {
            returnToGame();
        }
    }

    public void closePlayerMenu() {
        // Does nothing when some other menu is the open one.
        if( open == getState(PlayerMenuState.class) ) {
            returnToGame();
        }
    }

    public void toggleGameMenu() {
        toggle(getState(InGameMenuState.class));
    }

    public void toggleHelp() {
        toggle(getState(HelpMenuState.class));
    }

    public void toggleBlockPalette() {
        // The palette goes through its own open() instead of setEnabled(true), so it bypasses
        // open() but is still stored in open; closeOpen() later disables it like any other state.
        BlockTypeSelectionState palette = getState(BlockTypeSelectionState.class);
        if( open == palette ) {
            returnToGame();
        } else if( palette.getTool() != null ) {
            open(null);
            open = palette;
            palette.open();
            setPlaying(false);
        }
    }

    public void togglePlayerMenu() {
        toggle(getState(PlayerMenuState.class));
    }

    /**
     *  The inventory on its own, outside the player menu, whose "Inventory"
     *  submenu enables and disables it with the menu.
     */
    public void toggleInventory() {
        toggle(getState(ContainerViewState.class));
    }

    public void toggleThirdPerson() {
        AvatarState avatar = getState(AvatarState.class);
        avatar.setThirdPerson(!avatar.isThirdPerson());
    }

    /**
     *  Escape also closes whatever else is open.
     */
    protected void toggle( AppState state ) {
        // Any open state or popup makes every toggle key a close key: with help open, pressing the
        // player-menu key only returns to the game, and a second press opens the player menu.
        if( open != null || miscPopup != null ) {
            returnToGame();
        } else {
            open(state);
        }
    }

    protected void open( AppState state ) {
        // Opening the state that is already open does nothing, so it is not disabled and
        // re-enabled. open(null) just closes and leaves input as it was.
        if( open == state && state != null ) {
            return;
        }
        closeOpen();
        open = state;
        if( state != null ) {
            state.setEnabled(true);
            setPlaying(false);
        }
    }

    protected void closeOpen() {
        // The prompt can be enabled without being open, so it is always switched off here.
        getState(UserPromptState.class).setEnabled(false);
        if( open != null ) {
            open.setEnabled(false);
            open = null;
        }
        if( miscPopup != null ) {
            GuiGlobals.getInstance().getPopupState().closePopup(miscPopup);
            miscPopup = null;
        }
    }

    protected void returnToGame() {
        closeOpen();
        setPlaying(true);
    }

    protected void setPlaying( boolean playing ) {
        // getState() gives null when no AvatarState is attached, for example before initialize()
        // adds it.
        AvatarState avatar = getState(AvatarState.class);
        if( avatar != null ) {
            avatar.setInputEnabled(playing);
        }
    }

    /**
     * Returns its argument so calls can be chained, as with setTool() below.
     */
    protected <T extends AppState> T add( T state ) {
        states.add(state);
        getStateManager().attach(state);
        return state;
    }

    @Override
    protected void initialize( Application app ) {
        // The true flag makes the lookup fail instead of returning null when no ConnectionState is
        // attached.
        connection = getState(ConnectionState.class, true);
        ed = connection.getEntityData();
        world = connection.getService(World.class);
        session = connection.getService(GameSession.class);
        timeSource = connection.getRemoteTimeSource();

        Map<String, Material> materials = preloader.getMaterials();
        // Both factories share the preloader's material map and differ only in the first
        // constructor flag.
        geomFactory = new ZenratiaGeometryFactory(true, materials);
        modelGeomFactory = new ZenratiaGeometryFactory(false, materials);

        ClientGameSystemManager systems = new ClientGameSystemManager(timeSource);
        systems.register(WorldTime.class, worldTime);
        // WorldAge is registered only when the preloader has one; WorldTime always is.
        if( preloader.getWorldAge() != null ) {
            systems.register(zenratia.world.es.WorldAge.class, preloader.getWorldAge());
        }
        add(new GameSystemsState(systems));

        BlackboardState blackboard = getState(BlackboardState.class);
        // An existing blackboard is reused and not recorded in states, so cleanup() leaves it
        // attached. Only one created here is detached.
        if( blackboard == null ) {
            blackboard = add(new BlackboardState());
        }
        // Fresh fog settings every session, whether or not the blackboard is new.
        blackboard.set(FogSettings.class, new FogSettings());
        if( getState(CameraState.class) == null ) {
            // A near plane close enough for walking up to a wall
            Camera cam = app.getCamera();
            // The aspect ratio is the viewport's own, for example 1280 / 720 = 1.78; the far plane
            // is at 1000.
            cam.setFrustumPerspective(GameConstants.DEFAULT_FOV, (float)cam.getWidth() / cam.getHeight(), 0.1f, 1000);
            add(new CameraState());
        }
        add(new TerrainState(world, TerrainMaterials.terrainMaterial(app)));
        add(new FarTerrainState(world, TerrainMaterials.farTerrainMaterial(app)));
        add(new TreeState(world, TerrainMaterials.treeBillboardMaterial(app)));
        add(new PointCloudState(world, TerrainMaterials.pointCloudMaterial(app)));

        // The avatar first: most of the view states read its position
        // when they initialize.
        EntityId avatar = session.getAvatar();
        add(new AvatarState(preloader.getPlayerStart(), avatar));
        add(new WorldViewState(world, preloader.getWorldSeed()));
        add(new EnvironmentState());
        add(new ClaimViewState());
        add(new ClothingViewState());
        add(new WorldMarkerState());
        add(new ModelViewState());
        add(new CharacterAnimationState());
        add(new SoundViewState());
        add(new WorldTimeState());
        add(new HudStatsState());
        add(new ShellState());
        // Giving the palette the avatar as its tool is what lets toggleBlockPalette() open it.
        add(new BlockTypeSelectionState()).setTool(avatar);
        add(new FlyOverState());
        add(new UserPromptState());
        add(new PlayerMenuState());
        add(new ContainerViewState());
        add(new InGameMenuState());
        add(new HelpMenuState());
        add(new ClientModManagerState());

        InputMapper input = GuiGlobals.getInstance().getInputMapper();
        // Delegates name methods of this class as strings, so renaming a toggle method breaks its
        // key; cleanup() removes the same pairs.
        input.addDelegate(MainGameFunctions.F_IN_GAME_MENU, this, "toggleGameMenu");
        input.addDelegate(MainGameFunctions.F_IN_GAME_HELP, this, "toggleHelp");
        input.addDelegate(MainGameFunctions.F_PLAYER_EQUIPMENT, this, "toggleBlockPalette");
        input.addDelegate(MainGameFunctions.F_PLAYER_MENU, this, "togglePlayerMenu");
        input.addDelegate(MainGameFunctions.F_INVENTORY, this, "toggleInventory");
        input.addDelegate(MainGameFunctions.F_THIRD_PERSON, this, "toggleThirdPerson");

        // Entering World -> Playing
        getState(NetworkState.class).trigger(NetworkState.T_SUCCESS);
        // Released last because the getters used above read from the preloader.
        preloader.release();
    }

    @Override
    protected void cleanup( Application app ) {
        InputMapper input = GuiGlobals.getInstance().getInputMapper();
        input.removeDelegate(MainGameFunctions.F_IN_GAME_MENU, this, "toggleGameMenu");
        input.removeDelegate(MainGameFunctions.F_IN_GAME_HELP, this, "toggleHelp");
        input.removeDelegate(MainGameFunctions.F_PLAYER_EQUIPMENT, this, "toggleBlockPalette");
        input.removeDelegate(MainGameFunctions.F_PLAYER_MENU, this, "togglePlayerMenu");
        input.removeDelegate(MainGameFunctions.F_INVENTORY, this, "toggleInventory");
        input.removeDelegate(MainGameFunctions.F_THIRD_PERSON, this, "toggleThirdPerson");
        // Menus and popups are closed before their states are disabled.
        closeOpen();
        // All disabled before any is detached: onDisable looks up the states attached before it
        for( int i = states.size() - 1; i >= 0; i-- ) {
            states.get(i).setEnabled(false);
        }
        // Detached in reverse as well, mirroring the attach order.
        for( int i = states.size() - 1; i >= 0; i-- ) {
            getStateManager().detach(states.get(i));
        }
        // Clearing keeps the detached states from being disabled or detached again.
        states.clear();
        // The cursor shows after the session ends, whatever the avatar state left it as.
        app.getInputManager().setCursorVisible(true);
    }

    @Override
    protected void onEnable() {
        // Avatar input follows this state's enabled flag; with no AvatarState attached this does
        // nothing.
        setPlaying(true);
    }

    @Override
    protected void onDisable() {
        setPlaying(false);
    }
}
