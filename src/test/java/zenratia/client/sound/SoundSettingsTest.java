/*
 * Checks that the settings window's Sound tab changes the volume of music that SoundState is
 * playing. A headless app is built with the GUI, post-processing, settings and sound states, and a
 * silent audio renderer is installed after jME's own initialize. onRender runs each step on the
 * render thread and then waits two counted frames, so state updates have applied before the test
 * thread asserts. The test starts music, opens settings, selects the Sound tab, moves the first
 * slider and clicks Mute, then checks both the sound's base volume and its player's volume.
 */
package zenratia.client.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jme3.app.SimpleApplication;
import com.jme3.audio.AudioContext;
import com.jme3.scene.Spatial;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.Checkbox;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Slider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import zenratia.client.GameSettingsState;
import zenratia.client.GuiState;
import zenratia.client.PerspectiveGuiState;
import zenratia.client.PostProcessingState;

/**
 *  J6: the settings window's Sound tab (music slider, mute) changes the
 *  volume of music that SoundState is playing.
 */
public class SoundSettingsTest {

    private SimpleApplication app;

    @AfterEach
    public void stop() {
        if( app != null ) {
            app.stop(true);
        }
    }

    /**
     * Only the render thread increments it, in simpleUpdate. It is volatile so that the test
     * thread's polling loop sees new values.
     */
    private volatile int frames;

    /**
     *  Runs the task on the render thread, then lets the states update twice.
     */
    @SuppressWarnings("unchecked")
    private <T> T onRender( Callable<T> task ) throws Exception {
        // jME's timed get() takes a null result for a timeout, so the tasks return true
        Object[] result = new Object[1];
        // The task's result is kept in an array because a lambda cannot assign a local; the
        // wrapper returns true so the timed get never receives null.
        app.enqueue(() -> { result[0] = task.call(); return true; }).get(30, TimeUnit.SECONDS);
        // Waits for two more updates, so a call at frame 40 returns once frames reaches 42.
        int end = frames + 2;
        while( frames < end ) {
            Thread.sleep(5);
        }
        // The unchecked cast trusts the caller's expected type; a mismatch fails where the result
        // is used.
        return (T)result[0];
    }

    /**
     * Collects every spatial of the type under root in depth-first order, with no filter; callers
     * run it on the render thread.
     */
    private static <T extends Spatial> List<T> find( Spatial root, Class<T> type ) {
        List<T> result = new ArrayList<>();
        root.depthFirstTraversal(s -> {
            if( type.isInstance(s) ) {
                result.add(type.cast(s));
            }
        });
        return result;
    }

    @Test
    public void soundTabChangesPlayingMusicVolume() throws Exception {
        app = new SimpleApplication(new GuiState(), new PerspectiveGuiState(), new PostProcessingState(),
                                    new GameSettingsState(), new SoundState()) {
            @Override
            public void initialize() {
                // super.initialize runs first, then the renderer is replaced, and AudioContext is
                // pointed at the new one so audio calls on this thread reach it.
                super.initialize();
                // A headless context has no audio, as Main does with DisableAudio
                audioRenderer = new NullAudioRenderer();
                AudioContext.setAudioRenderer(audioRenderer);
            }

            @Override
            public void simpleInitApp() {
                GuiGlobals.initialize(this);
            }

            @Override
            public void simpleUpdate( float tpf ) {
                frames++;
            }
        };
        AppSettings settings = new AppSettings(true);
        // No audio renderer is requested from the context; sound goes through the silent renderer
        // set in initialize.
        settings.setAudioRenderer(null);
        app.setSettings(settings);
        app.setShowSettings(false);
        app.start(JmeContext.Type.Headless);
        // The states initialize in the first frames
        onRender(() -> true);

        // playMusic returns the Sound whose volumes are checked below.
        Sound music = onRender(() -> app.getStateManager().getState(SoundState.class)
                                        .playMusic("Music/zenratia-theme-celtic.ogg", 0));
        // As the main menu's Settings button does
        onRender(() -> { app.getStateManager().getState(GameSettingsState.class).setEnabled(true); return null; });

        // The root is read on the test thread, but it is only traversed inside onRender.
        Spatial gui = app.getStateManager().getState(GuiState.class).getGuiRoot();
        onRender(() -> {
            find(gui, Button.class).stream().filter(b -> "Sound".equals(b.getText())).findFirst().get().click();
            return null;
        });
        assertTrue(app.getStateManager().getState(SoundState.class).isPlaying("Music/zenratia-theme-celtic.ogg"));
        // The music stays playing when the Sound tab opens, and its base volume starts at 0.5.
        assertEquals(0.5f, music.getBaseVolume(), 0.001f);

        // Music is the first of the three volume sliders
        onRender(() -> { find(gui, Slider.class).get(0).getModel().setValue(20); return null; });
        assertEquals(0.2f, music.getBaseVolume(), 0.001f);
        // The player's volume is read on the render thread after the update frames, and must
        // follow the base volume.
        assertEquals(0.2f, onRender(() -> music.getPlayer().getVolume()), 0.001f);

        onRender(() -> {
            find(gui, Checkbox.class).stream().filter(c -> "Mute".equals(c.getText())).findFirst().get().click();
            return null;
        });
        // After Mute, both the base volume and the player's volume drop to 0, whatever the slider
        // shows.
        assertEquals(0f, music.getBaseVolume(), 0.001f);
        assertEquals(0f, onRender(() -> music.getPlayer().getVolume()), 0.001f);
    }
}
