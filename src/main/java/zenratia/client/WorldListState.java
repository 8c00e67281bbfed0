/*
 * Runs the modal world chooser: on each enable it reloads the saved worlds from the library into a
 * list box, and as the selection changes it fills a property panel and a map preview for the
 * chosen world. Choosing a world loads it on a background thread while a progress tracker is
 * shown, then on the render thread hands the loaded WorldManager to the callback given to
 * selectWorld and closes the dialog. Load errors are logged and reported through the GUI state's
 * error display. Worlds whose DB versions differ from the game's are marked both in the list and
 * in the panel.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.image.ColorSpace;
import com.jme3.texture.plugins.AWTLoader;
import com.jme3.util.BufferUtils;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.VAlignment;
import com.simsilica.lemur.component.DynamicInsetsComponent;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.GuiComponent;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.lemur.value.DefaultValueRenderer;
import com.simsilica.mathd.Vec3d;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.function.Consumer;

import zenratia.GameConstants;
import zenratia.world.WorldFractal;
import zenratia.world.WorldFractalFactory;
import zenratia.world.WorldInfo;
import zenratia.world.WorldLibrary;
import zenratia.world.WorldManager;
import zenratia.world.WorldUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Provides a dialog for selecting new or old worlds.
 *
 */
public class WorldListState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(WorldListState.class);

    private Container window;
    private Label title;
    private ListBox<WorldInfo> worldList;
    /**
     * Set by selectWorld and called by startWorld with the loaded world.
     */
    private Consumer<WorldManager> select;
    private Label worldName;
    private Label createdDate;
    private Label fractalType;
    private Label seed;
    private Label preview;
    private Label message;

    private WorldLibrary library;

    /**
     * Backing list for the list box; selection indexes refer into it.
     */
    private VersionedList<WorldInfo> worlds = new VersionedList<WorldInfo>();
    private VersionedReference<Integer> selectionRef;

    /**
     * The world shown in the property panel and the one select loads; null when nothing is
     * selected.
     */
    private WorldInfo selectedWorld;

    /**
     * Starts hidden; selectWorld sets the title and callback and then shows it.
     */
    public WorldListState() {
        setEnabled(false);
    }

    public WorldLibrary getWorldLibrary() {
        return library;
    }

    /**
     * Writes to the title label, so it can only be called after initialize has built the window.
     */
    public void selectWorld( String title, Consumer<WorldManager> select ) {
        this.title.setText(title);
        this.select = select;
        setEnabled(true);
    }

    protected void select() {
        if( selectedWorld == null )
            return;
        // Fixed tracker id: createTracker throws if an earlier "worldLoad" tracker has not yet
        // been removed by the progress state's update.
        final ProgressState.ProgressTracker tracker = getState(ProgressState.class)
                .createTracker("worldLoad", "Loading world...");
        // Loading runs off the render thread so the UI keeps drawing; results and errors come back
        // through enqueue so GUI changes happen on the render thread.
        new Thread(()->{
            try {
                WorldManager world = WorldManager.loadWorld(selectedWorld);
                getApplication().enqueue(()->{
                    startWorld(world);
                });
            } catch( Exception e ) {
                log.error("Error loading world", e);
                getApplication().enqueue(()->{
                    showError("Error Loading World", e);
                });
            } finally {
                // Closing in finally ends the tracker whether loading succeeded or failed; close
                // only queues the tracker for removal, so it may be called from this thread.
                tracker.close();
            }
        }).start();
    }

    /**
     * Same background load as select, but starts from a directory name and passes the world
     * straight to the given callback, leaving this dialog's callback and visibility alone.
     */
    public void loadWorld( String worldDir, Consumer<WorldManager> callback ) {
        final ProgressState.ProgressTracker tracker = getState(ProgressState.class)
                .createTracker("worldLoad", "Loading world...");
        new Thread(()->{
            try {
                WorldInfo info = library.loadWorldInfo(worldDir);
                WorldManager world = WorldManager.loadWorld(info);
                getApplication().enqueue(()->{
                    callback.accept(world);
                });
            } catch( Exception e ) {
                log.error("Error loading world", e);
                getApplication().enqueue(()->{
                    showError("Error Loading World", e);
                });
            } finally {
                tracker.close();
            }
        }).start();
    }

    /**
     * Runs on the render thread through enqueue; the callback receives the world before the dialog
     * is hidden.
     */
    protected void startWorld( WorldManager world ) {
        select.accept(world);
        setEnabled(false);
    }

    public void cancel() {
        setEnabled(false);
    }

    protected void showError( String title, Throwable t ) {
        // Only the exception's message is shown; the stack trace was already logged by the loading
        // thread.
        getState(GuiState.class).showError(title, t.getMessage());
    }

    /**
     * Opens the separate creation dialog; this dialog stays open.
     */
    protected void createNewWorld() {
        log.info("Create new world...");
        getState(CreateWorldState.class).setEnabled(true);
    }

    @Override
    protected void initialize( Application app ) {
        // The library location is read once from the config singleton and kept for this state's
        // lifetime.
        library = new WorldLibrary(ZenratiaConfig.getInstance().getWorldLibrary());

        // Create a new window
        window = new Container(new ElementId("window"));
        title = window.addChild(new Label("Select World", new ElementId("window.title")));

        // A 'create new world' button
        window.addChild(new ActionButton(new CallMethodAction(this, "createNewWorld")));

        // Add the world list
        window.addChild(new Label("Previous Worlds:"));
        Container worldSelection = window.addChild(new Container());

        worldList = worldSelection.addChild(new ListBox<WorldInfo>(worlds));
        worldList.setVisibleItems(10);
        worldList.setCellRenderer(new WorldValueRenderer());
        // Selection changes are polled in update through this reference rather than by a listener.
        selectionRef = worldList.getSelectionModel().createSelectionReference();
        Vector3f pref = worldList.getPreferredSize().clone();
        // Keeps the list at least 300 wide: a preferred width of 180 becomes 300, while 420 stays
        // 420.
        pref.x = Math.max(300, pref.x);
        worldList.setPreferredSize(pref);

        // ...and the currently selected world properties
        Container selectedWorld = worldSelection.addChild(new Container(), 1);
        Container properties = selectedWorld.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        properties.setBackground(null);

        properties.addChild(new Label("Name:"));
        // Each value label is added with index 1, pairing it with the caption added just before
        // it.
        worldName = properties.addChild(new Label("", new ElementId("spinner.value")), 1);
        properties.addChild(new Label("Fractal:"));
        fractalType = properties.addChild(new Label("", new ElementId("spinner.value")), 1);
        properties.addChild(new Label("Seed:"));
        seed = properties.addChild(new Label("", new ElementId("spinner.value")), 1);
        properties.addChild(new Label("Created:"));
        createdDate = properties.addChild(new Label("", new ElementId("spinner.value")), 1);

        Texture paper = app.getAssetManager().loadTexture("Interface/paper.jpg");
        preview = selectedWorld.addChild( new Label( "Preview", new ElementId("spinner.value") ) );
        preview.setBackground(new QuadBackgroundComponent(paper));
        // Fixed 384 by 384 preview; the map image is set as its icon while the paper texture stays
        // as background.
        preview.setPreferredSize(new Vector3f(384, 384, 1));
        preview.setTextHAlignment(HAlignment.Center);
        preview.setTextVAlignment(VAlignment.Center);
        // Equal 0.5 insets on every side split spare space evenly, keeping the content centered.
        preview.setInsetsComponent(new DynamicInsetsComponent(0.5f, 0.5f, 0.5f, 0.5f));
        message = selectedWorld.addChild(new Label(""));

        Container buttons = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "select")));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "cancel")));


    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        // Each time it is enabled we refresh the list.
        refreshList();

        // Positioned before showing so the popup appears at the computed spot.
        resetPosition();
        GuiGlobals.getInstance().getPopupState()
                .showModalPopup(window, new ColorRGBA(0, 0, 0, 0.5f));
        GuiGlobals.getInstance().requestFocus(window);
    }

    @Override
    public void update( float tpf ) {
        // The selection is an index into worlds; null means nothing is selected and clears the
        // panel.
        if( selectionRef.update() ) {
            Integer i = selectionRef.get();
            setSelectedWorld(i == null ? null : worlds.get(i));
        }
    }

    @Override
    protected void onDisable() {
        window.removeFromParent();
    }

    protected void setSelectedWorld( WorldInfo info ) {

        // Skips the refresh when the same world is selected again, which avoids re-rendering a map
        // preview.
        if( Objects.equals(info, selectedWorld) )
            return;

        this.selectedWorld = info;
        if( selectedWorld != null ) {
            worldName.setText(info.getName());
            seed.setText(String.valueOf(info.getSeed()));
            fractalType.setText(info.getFractalName());
            // %tF formats the creation date in ISO year-month-day form.
            createdDate.setText(String.format("%tF", info.getCreatedDate()));
            preview.setIcon(getPreview(info));
            preview.setText("");

            // Any difference between the world's stored DB versions and the game's shows the
            // incompatibility message.
            if( !Objects.equals(GameConstants.WORLD_DB_VERSIONS, info.getWorldDbVersions()) ) {
                message.setText("This world DB is incompatible with this software version.");
            } else {
                message.setText("");
            }
        } else {
            worldName.setText("");
            seed.setText("");
            fractalType.setText("");
            createdDate.setText("");
            preview.setText("Preview");
            preview.setIcon(null);
            message.setText("");
        }

    }

    protected void refreshList() {
        library.refreshList();
        // Cleared and refilled rather than replaced so the list box keeps observing the same
        // VersionedList.
        worlds.clear();
        worlds.addAll(library.getWorlds());
    }

    protected void resetPosition() {
        Vector2f screen = getState(GuiState.class, true).getGuiSize();

        Vector3f pref = window.getPreferredSize().clone();

        float x = screen.x * 0.5f - pref.x * 0.5f;
        // Lemur places panels by their top-left corner with y up, so x centers the window and
        // adding half the height puts its center at 60% of screen height; a 400 by 300 window on a
        // 1280 by 720 screen gets x 440 and y 582.
        float y = screen.y * 0.6f + pref.y * 0.5f;

        window.setLocalTranslation(x, y, 0);
    }

    /**
     * Builds a preview texture from a fractal type and seed without a saved world, sampling a
     * previewSize square centered on the spawn found for that fractal. The bytes are read as ARGB8
     * pixels of imageSize by imageSize, so they must hold imageSize*imageSize*4 bytes.
     */
    public static QuadBackgroundComponent createPreview(String fractalType, long seed, int imageSize, double previewSize) {
        WorldFractal fractal = WorldFractalFactory.create(new WorldInfo("", fractalType, seed));

        Vec3d spawn = WorldUtils.findSpawn(fractal);
        byte[] data = WorldUtils.createPreview(fractal, imageSize, spawn.x - previewSize * 0.5, spawn.z - previewSize * 0.5, previewSize);

        ByteBuffer imageData = BufferUtils.createByteBuffer(data);

        Image image = new Image(Image.Format.ARGB8, imageSize, imageSize, imageData, ColorSpace.Linear);
        Texture texture = new Texture2D(image);

        return new QuadBackgroundComponent(texture);
    }

    public BufferedImage getPreviewImage( WorldInfo info ) {
        // A preview stored on the world info is returned as is; otherwise one is rendered on each
        // call.
        BufferedImage image = info.getPreview();

        if( image != null )
            return image;

        // The sample fractal is built from the seed alone.
        WorldFractal fractal = WorldFractalFactory.createSample(info.getSeed());

        Vec3d spawn = info.getSpawnPoint();
        if( spawn == null ) {
            // If the spawn point is not set for this world then we'll just
            // guess.
            spawn = WorldUtils.findSpawn(fractal);
        }

        log.info("Spawn:" + spawn);

        int imageSize = 512;
        // The 512-pixel image covers a 65536-unit square centered on the spawn, so each pixel
        // spans 128 units.
        double previewSize = 65536;

        log.info("rendering map size:" + imageSize);

        image = WorldUtils.createMapImage(fractal, imageSize, spawn.x - previewSize * 0.5, spawn.z - previewSize * 0.5, previewSize);

        return image;
    }

    public GuiComponent getPreview( WorldInfo info ) {
        BufferedImage image = getPreviewImage(info);
        // AWTLoader converts the AWT image to a jME Image; false means no vertical flip.
        Image img = new AWTLoader().load(image, false);
        Texture texture = new Texture2D(img);

        return new QuadBackgroundComponent(texture);
    }

    private class WorldValueRenderer extends DefaultValueRenderer<WorldInfo> {

        /**
         * Row text colors for matching and mismatched DB versions; the mismatched one is a
         * stronger red.
         */
        private final ColorRGBA VALID_COLOR = new ColorRGBA(0.4f, 0.25f, 0.25f, 0.85f);
        private final ColorRGBA INVALID_COLOR = new ColorRGBA(0.5f, 0.1f, 0.1f, 0.85f);

        @Override
        protected String valueToString( WorldInfo value ) {

            // A world named Home with other DB versions is listed as "[Invalid] Home".
            if( !Objects.equals(GameConstants.WORLD_DB_VERSIONS, value.getWorldDbVersions()) ) {
                return "[Invalid] " + value.getName();
            }
            return value.getName();
        }

        @Override
        public Panel getView( WorldInfo value, boolean current, Panel existing ) {
            // The cast relies on the default renderer returning a Label, whose text color is then
            // set per row.
            Panel result = super.getView(value, current, existing);

            if( !Objects.equals(GameConstants.WORLD_DB_VERSIONS, value.getWorldDbVersions()) ) {
                ((Label)result).setColor(INVALID_COLOR);
            } else {
                ((Label)result).setColor(VALID_COLOR);
            }
            return result;
        }
    }
}
