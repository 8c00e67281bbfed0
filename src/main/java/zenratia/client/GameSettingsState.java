/*
 * Builds a modal settings window with Controls, Sound, Rendering and Debug tabs, and hands other
 * code versioned references to the invert-Y flag and the sound widgets so it can poll for changes.
 * All widgets are created once in initialize, and they take their starting values from
 * ZenratiaConfig startup settings. onEnable queues positioning the window and showing it as a
 * modal popup, and onDisable detaches it. While enabled, update watches the selected tab and the
 * post-processing rollups, and re-places the window when either changes, because centering depends
 * on the window's preferred size. The inner RadioGroup keeps at most one rollup open.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Checkbox;
import com.simsilica.lemur.CheckboxModel;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.DefaultRangedValueModel;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.RollupPanel;
import com.simsilica.lemur.Slider;
import com.simsilica.lemur.TabbedPanel;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.props.PropertyPanel;
import com.simsilica.lemur.style.ElementId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameSettingsState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(GameSettingsState.class);

    private Container window;
    private TabbedPanel tabs;
    private Container rendering;
    private Container debugPanel;

    /**
     * When true, resetPosition centers the window through GuiState; otherwise it pins the window
     * 20 units in from the upper left corner.
     */
    private boolean centered = true;
    /**
     * Polled in update so that switching tabs, which can change the window's preferred size,
     * triggers a reposition.
     */
    private VersionedReference<TabbedPanel.Tab> currentTabRef;

    /**
     * The Controls tab binds to this through the invertY bean property, so the
     * getInvertY/setInvertY names must stay in step with the "invertY" string.
     */
    private VersionedHolder<Boolean> invertY = new VersionedHolder(Boolean.FALSE);

    private Checkbox mute;
    private Slider music;
    private Slider effects;
    private Slider ambient;

    /**
     * Collects the open models of the four post-processing rollups so that opening one closes the
     * others.
     */
    private RadioGroup postProcGroup = new RadioGroup();

    public GameSettingsState() {
        // The state starts disabled, so attaching it does not show the window; back() and outside
        // callers toggle it.
        setEnabled(false);
    }

    /**
     *  If centered==true then the window will be put in the
     *  middle of the screen, otherwise it will be placed in
     *  the upper left hand corner.
     */
    public void setCentered( boolean f ) {
        // Returning early on an unchanged value avoids a needless reposition and log line.
        if( centered == f )
            return;
        centered = f;
        resetPosition();
    }

    public boolean isCentered() {
        return centered;
    }

    public Container getDebugPanel() {
        return debugPanel;
    }

    public void setInvertY( boolean f ) {
        invertY.setObject(f);
    }

    public boolean getInvertY() {
        return invertY.getObject();
    }

    public VersionedReference<Boolean> createInvertYRef() {
        return invertY.createReference();
    }

    /**
     * mute and the three sliders below are assigned in initialize, so these reference factories
     * only work after the state has been initialized.
     */
    public VersionedReference<Boolean> createMuteReference() {
        return mute.getModel().createReference();
    }

    public VersionedReference<Double> createMusicVolumeReference() {
        return music.getModel().createReference();
    }

    public VersionedReference<Double> createEffectsVolumeReference() {
        return effects.getModel().createReference();
    }

    public VersionedReference<Double> createAmbientVolumeReference() {
        return ambient.getModel().createReference();
    }

    protected void back() {
        // With a game session, closing is left to its "returnToGame" trigger; otherwise disabling
        // this state runs onDisable, which removes the window.
        if( getState(GameSessionState.class) != null ) {
            // This will kick off the appropriate sequence for
            // removing the main menu and returning control to
            // the game session loop.
            getState(GameSessionState.class).trigger("returnToGame");
        } else {
            // Else we were probably popped up from the main menu
            setEnabled(false);
        }
    }

    @Override
    protected void initialize( Application app ) {

        // Each control reads its starting value from this config, and the given default is used
        // when a setting is absent.
        ZenratiaConfig config = ZenratiaConfig.getInstance();

        this.window = new Container(new ElementId("window"));

        this.tabs = window.addChild(new TabbedPanel());
        currentTabRef = tabs.getSelectionModel().createReference();

        // Add the back button
        ActionButton ok = new ActionButton(new CallMethodAction(this, "back"));
        // CallMethodAction invokes back() by reflection on its name, so renaming that method would
        // break the button.
        window.addChild(ok);

        // Add the controls tab
        PropertyPanel props = (PropertyPanel)tabs.addTab("Controls", new PropertyPanel(null));
        // PropertyPanel finds the getter and setter by the property name, and the checkbox edits
        // invertY through them.
        props.addBooleanProperty("Invert Y", this, "invertY");


        // Add the sound tab
        Container sound = (Container)tabs.addTab("Sound", new Container());
        mute = sound.addChild(new Checkbox("Mute"));
        // Mute starts unchecked unless the "SoundState.muted" startup setting says otherwise.
        Boolean allMuted = config.getStartupSetting("SoundState.muted", Boolean.FALSE);
        mute.setChecked(allMuted);

        sound.addChild(new Label("Volume:"));

        // Y-major grid: each label added without a constraint starts a new row at column 0, and
        // each slider added with constraint 1 lands in column 1 of that row, so FillMode.Last on
        // both axes stretches the slider column.
        Container volumes = sound.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Last, FillMode.Last)));
        volumes.addChild(new Label("Music:"));
        // Range is 0 to 100; with no stored setting the music slider starts at 50, while effects
        // and ambient default to 75.
        double musicVolume = config.getStartupSetting("SoundState.musicVolume", 50.0);
        music = volumes.addChild(new Slider(new DefaultRangedValueModel(0, 100, musicVolume)), 1);

        volumes.addChild(new Label("Effects:"));
        double effectsVolume = config.getStartupSetting("SoundState.effectsVolume", 75.0);
        effects = volumes.addChild(new Slider(new DefaultRangedValueModel(0, 100, effectsVolume)), 1);

        volumes.addChild(new Label("Ambient:"));
        double ambientVolume = config.getStartupSetting("SoundState.ambientVolume", 75.0);
        ambient = volumes.addChild(new Slider(new DefaultRangedValueModel(0, 100, ambientVolume)), 1);

        // Add the graphics tab
        rendering = (Container)tabs.addTab("Rendering", new Container());

        rendering.addChild(new Label("Post Processing:"));
        props = rendering.addChild(new PropertyPanel(null));

        // Passing true makes jME throw if PostProcessingState is not attached rather than return
        // null, since every rendering control below dereferences it.
        PostProcessingState post = getState(PostProcessingState.class, true);

        // The stored enabled flag is applied before the checkbox is bound, so the checkbox opens
        // showing that value.
        post.setEnabled(config.getStartupSetting("PostProcessingState.enabled", true));

        props.addBooleanProperty("Enabled", post, "enabled");

        props = new PropertyPanel(null);
        // Each filter sits in its own rollup; it starts closed, and its open model joins
        // postProcGroup for exclusivity.
        RollupPanel rollup = rendering.addChild(new RollupPanel("Bloom", props, null));
        rollup.setOpen(false);
        postProcGroup.add(rollup.getOpenModel());

        props.addBooleanProperty("Enabled", post.getBloomFilter(), "enabled");
        // Arguments after the property name are minimum, maximum and step, so intensity moves from
        // 0 to 5 in steps of 0.1.
        props.addFloatProperty("Intensity", post.getBloomFilter(), "bloomIntensity", 0f, 5, 0.1f);
        props.addFloatProperty("Blur Scale", post.getBloomFilter(), "blurScale", 0, 5, 0.1f);
        // The lower bound of 0.1 rather than 0 keeps the down sampling factor above zero from the
        // slider.
        props.addFloatProperty("Down Sampling", post.getBloomFilter(), "downSamplingFactor", 0.1f, 20, 0.1f);
        props.addFloatProperty("Exposure Cut-off", post.getBloomFilter(), "exposureCutOff", 0, 1, 0.1f);
        props.addFloatProperty("Exposure Power", post.getBloomFilter(), "exposurePower", 0, 10, 0.1f);

        props = new PropertyPanel(null);
        rollup = rendering.addChild(new RollupPanel("Underwater", props, null));
        rollup.setOpen(false);
        postProcGroup.add(rollup.getOpenModel());

        props.addBooleanProperty("Enabled", post.getUnderwaterFilter(), "enabled");
        // Distance-type values use a 0 to 1024 range with whole-unit steps, unlike the 0.1 steps
        // used for scales.
        props.addFloatProperty("Blur Distance", post.getUnderwaterFilter(), "blurDistance", 0f, 1024, 1);
        props.addFloatProperty("Blur Scale", post.getUnderwaterFilter(), "blurScale", 0, 5, 0.1f);
        props.addBooleanProperty("Debug Unfocus", post.getUnderwaterFilter(), "debugUnfocus");
        props.addFloatProperty("Attenuation Distance", post.getUnderwaterFilter(), "attenuationDistance", 0, 1024, 1);
        props.addBooleanProperty("Debug Brightness", post.getUnderwaterFilter(), "debugBrightness");
        props.addBooleanProperty("Debug Attenuation", post.getUnderwaterFilter(), "debugAttenuation");

        props = new PropertyPanel(null);
        rollup = rendering.addChild(new RollupPanel("Depth of Field", props, null));
        rollup.setOpen(false);
        postProcGroup.add(rollup.getOpenModel());

        props.addBooleanProperty("Enabled", post.getDepthOfFieldFilter(), "enabled");
        props.addFloatProperty("Focus Distance", post.getDepthOfFieldFilter(), "focusDistance", 0, 1024, 1);
        props.addFloatProperty("Focus Range", post.getDepthOfFieldFilter(), "focusRange", 0, 1024, 1);
        props.addFloatProperty("Blur Scale", post.getDepthOfFieldFilter(), "blurScale", 0, 5, 0.1f);
        props.addFloatProperty("Blur Threshold", post.getDepthOfFieldFilter(), "blurThreshold", 0, 5, 0.1f);
        props.addBooleanProperty("Debug Unfocus", post.getDepthOfFieldFilter(), "debugUnfocus");

        props = new PropertyPanel(null);
        rollup = rendering.addChild(new RollupPanel("Radial Blur", props, null));
        rollup.setOpen(false);
        postProcGroup.add(rollup.getOpenModel());

        props.addBooleanProperty("Enabled", post.getRadialBlurFilter(), "enabled");
        props.addFloatProperty("Sample Strength", post.getRadialBlurFilter(), "sampleStrength", 0, 5, 0.1f);
        props.addFloatProperty("Sample Distance", post.getRadialBlurFilter(), "sampleDistance", 0, 5, 0.1f);

        // Add the debug panel
        this.debugPanel = (Container)tabs.addTab("Debug", new Container());

    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        // The work runs later from the application's task queue on the update thread, and the
        // position is set before the popup appears.
        getApplication().enqueue(() -> {
            resetPosition();

            // The modal popup blocks input to the rest of the GUI behind an almost fully
            // transparent black backdrop (alpha 0.01).
            GuiGlobals.getInstance().getPopupState().showModalPopup(window, new ColorRGBA(0,0,0,0.01f));
        });
    }

    /**
     * jME's state manager calls update only while the state is enabled, so these checks run only
     * while the window is showing.
     */
    public void update( float tpf ) {
        boolean changed = false;

        // Both references are updated through a flag rather than with a short-circuiting or, so
        // each consumes its change this frame and no stale change causes an extra reset next
        // frame.
        if( currentTabRef.update() ) {
            changed = true;
        }
        if( postProcGroup.update() ) {
            changed = true;
        }

        if( changed ) {
            resetPosition();
        }
    }

    @Override
    protected void onDisable() { 
        // Detaching the window hides it; the widgets and their models stay alive for the next
        // enable.
        window.removeFromParent();
    }

    protected void resetPosition() {
        log.info("resetPosition() centered:" + centered);

        if( centered ) {
            // Center the window
            getState(GuiState.class).center(window);
        } else {
            // Upper left hand corner
            float height = getState(GuiState.class).getGuiSize().y;
            // Lemur's y axis points up, so the top edge is the GUI height; with a height of 900
            // the window's top-left corner sits at (20, 880).
            window.setLocalTranslation(20, height - 20, 0);
        }
    }

    /**
     * Keeps a set of checkbox models mutually exclusive by reacting to their versioned references
     * once per update.
     */
    private class RadioGroup {

        /**
         * The map leads from a changed reference back to its model, and the list fixes the order
         * in which references are checked, which is the order they were added.
         */
        private Map<VersionedReference<Boolean>, CheckboxModel> models = new HashMap<>();
        private List<VersionedReference<Boolean>> refs = new ArrayList<>();

        public void add( CheckboxModel model ) {
            VersionedReference<Boolean> ref = model.createReference();
            models.put(ref, model);
            refs.add(ref);
        }

        /**
         * Unchecking bumps each other model's version, so on the next update those references
         * report a change to false, which makes update return true once more but unchecks nothing.
         */
        protected void makeExclusive( CheckboxModel model ) {
            for( CheckboxModel other : models.values() ) {
                if( other == model ) {
                    continue;
                }
                other.setChecked(false);
            }
        }

        /**
         * Returns true when any model changed, including a close. Example: Bloom is open and the
         * user opens Underwater; Underwater's reference is the first change to true, so Bloom is
         * closed, and the next update sees Bloom's close and returns true again.
         */
        public boolean update() {
            VersionedReference<Boolean> firstChanged = null;
            boolean changed = false;
            for( VersionedReference<Boolean> ref : refs ) {
                if( !ref.update() ) {
                    continue;
                }
                changed = true;
                if( !ref.get() ) {
                    continue;
                }
                // Else we were checked... do we need to uncheck others?
                if( firstChanged != null ) {
                    // If several models became checked in the same frame, only the earliest-added
                    // one is kept, and makeExclusive unchecks the rest.
                    continue;
                }
                firstChanged = ref;
            }
            if( firstChanged != null ) {
                // Uncheck all the others and ignore the rest of them
                makeExclusive(this.models.get(firstChanged));
            }
            return changed;
        }
    }

}
