/*
 * Stand-in for com.simsilica.lemur.GuiGlobals (not the real library): wires the GUI into the app:
 * styles, the input mapper, focus and key routing, cursor picking, popups and animations.
 */
package com.simsilica.lemur;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.asset.AssetManager;
import com.jme3.asset.TextureKey;
import com.jme3.font.BitmapFont;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.renderer.ViewPort;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Spatial;
import com.jme3.texture.Texture;
import com.simsilica.lemur.anim.AnimationState;
import com.simsilica.lemur.core.GuiMaterial;
import com.simsilica.lemur.event.BasePickState;
import com.simsilica.lemur.event.PopupState;
import com.simsilica.lemur.focus.FocusManagerState;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.style.Styles;

import java.util.HashSet;
import java.util.Set;

public class GuiGlobals {
    private static GuiGlobals instance;

    private final Application app;
    private final AssetManager assets;
    private final Styles styles = new Styles();
    private final InputMapper inputMapper;
    private final FocusManagerState focusState;
    private final BasePickState pickState;
    private final PopupState popupState;
    private final AnimationState animationState;
    private final BitmapFont defaultFont;
    private final Set<Object> cursorOwners = new HashSet<>();
    private boolean cursorWasVisible;

    protected GuiGlobals( Application app ) {
        this.app = app;
        this.assets = app.getAssetManager();
        this.defaultFont = assets.loadFont("Interface/Fonts/Default.fnt");
        this.focusState = new FocusManagerState();
        this.pickState = new BasePickState();
        focusState.register(app);
        pickState.register(app);
        this.inputMapper = new InputMapper(app.getInputManager());
        this.popupState = new PopupState(app);
        this.animationState = new AnimationState();
        app.getStateManager().attachAll(focusState, pickState, popupState, animationState, new InputUpdateState());
    }

    public static void initialize( Application app ) {
        instance = new GuiGlobals(app);
    }

    public static GuiGlobals getInstance() {
        return instance;
    }

    public Styles getStyles() {
        return styles;
    }

    public InputMapper getInputMapper() {
        return inputMapper;
    }

    public PopupState getPopupState() {
        return popupState;
    }

    public AnimationState getAnimationState() {
        return animationState;
    }

    public BitmapFont getDefaultFont() {
        return defaultFont;
    }

    public void requestFocus( Spatial s ) {
        focusState.setFocus(s);
    }

    /** Shows the mouse cursor while any owner wants it; the last release restores the earlier visibility. */
    public void requestCursorEnabled( Object owner ) {
        if( cursorOwners.isEmpty() ) {
            cursorWasVisible = app.getInputManager().isCursorVisible();
        }
        cursorOwners.add(owner);
        app.getInputManager().setCursorVisible(true);
    }

    public void releaseCursorEnabled( Object owner ) {
        if( cursorOwners.remove(owner) && cursorOwners.isEmpty() ) {
            app.getInputManager().setCursorVisible(cursorWasVisible);
        }
    }

    public void setupGuiComparators( ViewPort vp ) {
        RenderQueue rq = vp.getQueue();
        for( RenderQueue.Bucket b : new RenderQueue.Bucket[] {RenderQueue.Bucket.Opaque, RenderQueue.Bucket.Transparent} ) {
            rq.setGeometryComparator(b, new LayerComparator(rq.getGeometryComparator(b), 0));
        }
    }

    public Texture loadTexture( String path, boolean repeat, boolean generateMips ) {
        TextureKey key = new TextureKey(path);
        key.setGenerateMips(generateMips);
        Texture t = assets.loadTexture(key);
        if( repeat ) {
            t.setWrap(Texture.WrapMode.Repeat);
        }
        return t;
    }

    public GuiMaterial createMaterial( boolean lit ) {
        Material mat = new Material(assets, lit ? "Common/MatDefs/Light/Lighting.j3md" : "Common/MatDefs/Misc/Unshaded.j3md");
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        return new GuiMaterial(mat, lit);
    }

    public GuiMaterial createMaterial( ColorRGBA color, boolean lit ) {
        GuiMaterial result = createMaterial(lit);
        result.setColor(color);
        return result;
    }

    public GuiMaterial createMaterial( Texture texture, boolean lit ) {
        GuiMaterial result = createMaterial(ColorRGBA.White, lit);
        result.setTexture(texture);
        return result;
    }

    /** Runs the input mapper's per-frame analog updates. */
    private class InputUpdateState extends BaseAppState {
        @Override
        protected void initialize( Application app ) {
        }

        @Override
        protected void cleanup( Application app ) {
        }

        @Override
        protected void onEnable() {
        }

        @Override
        protected void onDisable() {
        }

        @Override
        public void update( float tpf ) {
            inputMapper.update(tpf);
        }
    }
}
