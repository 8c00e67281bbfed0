/*
 * Drives the world list and create-world windows of a headless jME app through real Lemur clicks
 * and text entry. setUp points the world library at a fresh temporary directory in the shared
 * startup settings, and tearDown removes it again. startApp builds the app with the GUI, job,
 * progress, world-list and create-world states and waits until they are initialized. It then asks
 * the world list to show itself with a callback that stores the chosen WorldManager in selected.
 * Every scene lookup runs on the render thread through call, because the test thread must not
 * touch the scene graph.
 */
package zenratia.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import com.jme3.app.SimpleApplication;
import com.jme3.material.MatParamTexture;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;
import com.jme3.texture.Image;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.Selector;
import com.simsilica.lemur.TextField;
import com.simsilica.mathd.Vec3d;
import com.simsilica.thread.JobState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenratia.client.ui.InGame;
import zenratia.world.WorldFractal;
import zenratia.world.WorldFractalFactory;
import zenratia.world.WorldInfo;
import zenratia.world.WorldLibrary;
import zenratia.world.WorldManager;
import zenratia.world.WorldUtils;

import static org.junit.jupiter.api.Assertions.*;
import static zenratia.client.ui.InGame.find;

/**
 *  J3 (Create New World) and J4 (world list details) through the real
 *  world list and create-world states in a headless app.
 */
public class WorldScreensTest {

    /**
     * JUnit gives each test its own empty directory, so worldDirs counts only the world folders
     * that the test's own clicks created.
     */
    @TempDir
    File library;

    private SimpleApplication app;
    /**
     * Receives the WorldManager from the selectWorld callback. It is null until a world is created
     * or picked, and tearDown closes whatever it holds.
     */
    private final AtomicReference<WorldManager> selected = new AtomicReference<>();
    /**
     * Written on the render thread by simpleUpdate and read on the test thread by frames(), so it
     * needs to be atomic.
     */
    private final AtomicLong frameCount = new AtomicLong();

    @BeforeEach
    public void setUp() {
        // ZenratiaConfig is a process-wide instance, so the path is set before each app is built
        // and removed in tearDown, keeping later tests from seeing this directory.
        ZenratiaConfig.getInstance().getStartupSettings().setProperty("WorldLibrary", library.getPath());
    }

    @AfterEach
    public void tearDown() {
        // app is still null when a test fails before startApp; stop(true) blocks until the app has
        // ended.
        if( app != null ) {
            app.stop(true);
        }
        // Closes the world that the create flow handed over, after the app that used it has
        // stopped.
        if( selected.get() != null ) {
            selected.get().close();
        }
        ZenratiaConfig.getInstance().getStartupSettings().remove("WorldLibrary");
    }

    private void startApp() throws Exception {
        // The states passed here are attached when the app starts; the JobState provides two
        // minimum-priority workers named regularWorkers.
        app = new SimpleApplication(new GuiState(), new PerspectiveGuiState(), new OptionPanelState(),
                                    new JobState("regularWorkers", 2, Thread.MIN_PRIORITY), new ProgressState(),
                                    new WorldListState(), new CreateWorldState()) {
            @Override
            public void simpleInitApp() {
                // Lemur's globals are set up on the render thread during init, before the tests
                // look anything up through GuiGlobals.
                GuiGlobals.initialize(this);
            }

            @Override
            public void simpleUpdate( float tpf ) {
                // Each update adds one, which lets frames() count rendered frames from the test
                // thread.
                frameCount.incrementAndGet();
            }
        };
        // AppSettings(true) starts from jME's defaults; the 60 frame-per-second cap stops the
        // headless loop from spinning flat out.
        AppSettings settings = new AppSettings(true);
        settings.setFrameRate(60);
        app.setSettings(settings);
        app.setShowSettings(false);
        // Start returns while the render thread comes up, so readiness has to be polled.
        app.start(JmeContext.Type.Headless);
        // getState is checked for null first because the state manager can report no state before
        // the app is up; both states must be initialized before selectWorld can be called.
        waitFor("world list initialized", () -> app.getStateManager().getState(WorldListState.class) != null
                && app.getStateManager().getState(WorldListState.class).isInitialized()
                && app.getStateManager().getState(CreateWorldState.class).isInitialized());
        // Shows the world list under the "Single Player" title that window() looks up. The
        // callback routes any created or chosen world into selected; the lambda returns true to
        // keep the result non-null.
        call(() -> { app.getStateManager().getState(WorldListState.class).selectWorld("Single Player", selected::set); return true; });
    }

    /** Runs c on the render thread; it must not return null (jME's task would time out). */
    private <T> T call( Callable<T> c ) throws Exception {
        // The 30 second limit makes get throw a TimeoutException rather than hang when the render
        // thread is stuck.
        return app.enqueue(c).get(30, TimeUnit.SECONDS);
    }

    private void waitFor( String what, Callable<Boolean> condition ) throws Exception {
        InGame.waitFor(app, what, condition);
    }

    /** Lets the app run a few frames. */
    private void frames() throws Exception {
        // The target is five frames past the current count. For example, a count of 100 polls
        // every 10 ms until simpleUpdate has pushed it to 105.
        long end = frameCount.get() + 5;
        while( frameCount.get() < end ) {
            Thread.sleep(10);
        }
    }

    /**
     * Fails the test with the type's simple name when nothing matches; otherwise returns the first
     * match in depth-first order.
     */
    private static <T extends Spatial> T findOne( Spatial root, Class<T> type, Predicate<T> p ) {
        List<T> list = find(root, type, p);
        assertFalse(list.isEmpty(), "Not found:" + type.getSimpleName());
        return list.get(0);
    }

    /** The window (popup) whose title label reads title. */
    private Node window( String title ) throws Exception {
        return call(() -> {
            // Buttons are excluded because Lemur's Button extends Label, so a button with the same
            // text could otherwise be mistaken for the title. The title label's parent is taken as
            // the window.
            Label label = findOne(GuiGlobals.getInstance().getPopupState().getGuiNode(), Label.class,
                                  l -> !(l instanceof Button) && title.equals(l.getText()));
            return label.getParent();
        });
    }

    private void click( Node window, String text ) throws Exception {
        // Clicks the first button in the window whose text matches, on the render thread.
        call(() -> { findOne(window, Button.class, b -> text.equals(b.getText())).click(); return true; });
    }

    /**
     *  The image of the label's icon: its textured quad whose texture was
     *  not loaded as an asset (the paper background was), or null.
     */
    private static Image icon( Label label ) {
        // Checks every geometry under the label. A ColorMap texture without an asset key is the
        // generated image, while the asset-loaded background texture has a key.
        for( Geometry g : find(label, Geometry.class, g -> true) ) {
            MatParamTexture p = g.getMaterial().getTextureParam("ColorMap");
            if( p != null && p.getTextureValue().getKey() == null ) {
                return p.getTextureValue().getImage();
            }
        }
        return null;
    }

    private static byte[] bytes( Image image ) {
        // The duplicate shares the image's bytes but has its own position, so rewinding and
        // reading leave the image buffer untouched; all bytes from zero to the limit are copied.
        ByteBuffer data = image.getData(0).duplicate();
        data.rewind();
        byte[] result = new byte[data.remaining()];
        data.get(result);
        return result;
    }

    private int worldDirs() {
        // listFiles returns null when the directory cannot be listed, which counts as zero; plain
        // files in the library are not counted.
        File[] dirs = library.listFiles(File::isDirectory);
        return dirs == null ? 0 : dirs.length;
    }

    @Test
    public void createNewWorld() throws Exception {
        startApp();
        Node list = window("Single Player");
        click(list, "Create New World");
        Node create = window("Create New World");
        // The create window's text fields are taken in traversal order, with the name at index 0
        // and the seed at index 1.
        TextField name = call(() -> find(create, TextField.class, t -> true).get(0));
        TextField seed = call(() -> find(create, TextField.class, t -> true).get(1));
        @SuppressWarnings("unchecked")
        Selector<String> fractal = call(() -> findOne(create, Selector.class, s -> true));
        // The preview label is found by its "Preview" text, with buttons excluded, so icon() can
        // inspect its image later.
        Label preview = call(() -> findOne(create, Label.class, l -> !(l instanceof Button) && "Preview".equals(l.getText())));

        // Empty fields, and a seed past the long range, do nothing
        click(create, "Generate");
        // With a name but still no seed, neither Generate nor Preview may produce anything.
        call(() -> { name.setText("My World"); return true; });
        click(create, "Generate");
        click(create, "Preview");
        // Twenty nines exceed Long.MAX_VALUE, which is 9223372036854775807 and has 19 digits, so
        // the text cannot become a long seed.
        call(() -> { seed.setText("99999999999999999999"); return true; });
        click(create, "Generate");
        click(create, "Preview");
        // Lets any work queued by the clicks run before checking that no folder and no icon
        // appeared.
        frames();
        assertEquals(0, worldDirs());
        assertTrue(call(() -> icon(preview) == null));

        // Preview draws the map of the seed and fractal
        call(() -> { seed.setText("12345"); fractal.setSelectedItem("Islands"); return true; });
        // Seed 12345 with the Islands fractal is later rebuilt directly to produce the expected
        // bytes.
        click(create, "Preview");
        // The icon may only appear in a later frame, so the test polls rather than reading it
        // right after the click.
        waitFor("preview", () -> icon(preview) != null);
        Image image = call(() -> icon(preview));
        // The shown image's width is used as the size of the expected preview, so the two byte
        // arrays have the same length.
        int size = image.getWidth();
        WorldFractal expected = WorldFractalFactory.create(new WorldInfo("", "Islands", 12345));
        Vec3d spawn = WorldUtils.findSpawn(expected);
        // The expected map spans 65536 units centred on the spawn. A spawn x of 1000, for example,
        // covers 1000 - 32768 = -31768 up to 33768, and every byte must match.
        assertArrayEquals(WorldUtils.createPreview(expected, size, spawn.x - 32768, spawn.z - 32768, 65536), bytes(image));
        // Previewing alone must not write a world folder.
        assertEquals(0, worldDirs());

        // Generate makes the world folder and hands the world over
        click(create, "Generate");
        // Generate reports the new world through the selectWorld callback, which fills selected.
        waitFor("world created", () -> selected.get() != null);
        WorldInfo info = selected.get().getInfo();
        assertEquals("My World", info.getName());
        assertEquals("Islands", info.getFractalName());
        assertEquals(12345, info.getSeed());
        // The world folder takes the typed world name and holds the info file.
        assertTrue(new File(library, "My World/" + WorldInfo.INFO_FILE).exists());
        // The new world's entity data holds an entity named after the world.
        assertNotNull(selected.get().findNamedEntity("My World"));
        // After the handover, both the create window and the world list are disabled.
        waitFor("dialogs closed", () -> !app.getStateManager().getState(CreateWorldState.class).isEnabled()
                && !app.getStateManager().getState(WorldListState.class).isEnabled());
    }

    @Test
    public void worldListShowsDetails() throws Exception {
        // Both worlds exist on disk before the app starts, so the list shows them on its first
        // load. Each WorldManager is closed straight away.
        WorldLibrary worlds = new WorldLibrary(library);
        WorldManager.createWorld(worlds.createWorldInfo("Alpha", "Continents", 7)).close();
        WorldManager.createWorld(worlds.createWorldInfo("Beta", "Islands", 8)).close();
        // Beta was written by an older world DB version
        File betaFile = new File(library, "Beta/" + WorldInfo.INFO_FILE);
        // Beta's info file is loaded, its worldDbVersions property is rewritten to "0", and the
        // file is stored back, so that Beta reads as an incompatible world.
        Properties props = new Properties();
        try( InputStream in = new FileInputStream(betaFile) ) {
            props.load(in);
        }
        props.setProperty("worldDbVersions", "0");
        try( OutputStream out = new FileOutputStream(betaFile) ) {
            props.store(out, null);
        }
        // Alpha's info is read back from disk for its created date and stored preview, which are
        // compared against the details window.
        WorldInfo alpha = worlds.loadWorldInfo(new File(library, "Alpha").getPath());

        startApp();
        Node window = window("Single Player");
        @SuppressWarnings("unchecked")
        ListBox<WorldInfo> listBox = call(() -> findOne(window, ListBox.class, l -> true));
        // Lets the list box fill its rows before they are read.
        frames();
        List<String> rows = call(() -> texts(listBox));
        assertTrue(rows.contains("Alpha"), rows.toString());
        // The incompatible world appears in the list with an "[Invalid] " prefix.
        assertTrue(rows.contains("[Invalid] Beta"), rows.toString());

        Label preview = call(() -> findOne(window, Label.class, l -> !(l instanceof Button) && "Preview".equals(l.getText())));
        // The checks that follow depend on row 1 being Beta and row 0 being Alpha.
        call(() -> { listBox.getSelectionModel().setSelection(1); return true; });
        frames();
        List<String> texts = call(() -> texts(window));
        assertTrue(texts.contains("Beta"), texts.toString());
        assertTrue(texts.contains("Islands"), texts.toString());
        assertTrue(texts.contains("8"), texts.toString());
        // Selecting Beta shows its name, fractal and seed, together with the incompatibility
        // message.
        assertTrue(texts.contains("This world DB is incompatible with this software version."), texts.toString());
        // Even the incompatible world shows its stored preview.
        waitFor("stored preview shown", () -> icon(preview) != null);

        call(() -> { listBox.getSelectionModel().setSelection(0); return true; });
        frames();
        texts = call(() -> texts(window));
        assertTrue(texts.contains("Alpha"), texts.toString());
        assertTrue(texts.contains("Continents"), texts.toString());
        assertTrue(texts.contains("7"), texts.toString());
        // %tF formats the created date as year-month-day, for example 2000-01-31.
        assertTrue(texts.contains(String.format("%tF", alpha.getCreatedDate())), texts.toString());
        assertFalse(texts.contains("This world DB is incompatible with this software version."), texts.toString());
        // The stored preview is shown
        Image image = call(() -> icon(preview));
        // Width is compared against Alpha's stored preview image to show that this image is the
        // one displayed.
        assertEquals(alpha.getPreview().getWidth(), image.getWidth());
    }

    /**
     * Collects the text of every Label under root, button captions included because Button extends
     * Label; callers run it on the render thread.
     */
    private static List<String> texts( Spatial root ) {
        List<String> result = new ArrayList<>();
        for( Label l : find(root, Label.class, l -> true) ) {
            result.add(l.getText());
        }
        return result;
    }
}
