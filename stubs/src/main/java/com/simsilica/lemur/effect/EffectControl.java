/* Stand-in for com.simsilica.lemur.effect.EffectControl (not the real library): named effects of one spatial, run on the AnimationState. */
package com.simsilica.lemur.effect;

import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Spatial;
import com.jme3.scene.control.AbstractControl;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.anim.Animation;
import com.simsilica.lemur.anim.AnimationState;

import java.util.HashMap;
import java.util.Map;

/**
 *  Holds the named effects of a spatial (e.g. a Panel's "open"/"close")
 *  and runs them through the lemur AnimationState.  Running an effect
 *  cancels the one still running in its channel.
 */
public class EffectControl<T extends Spatial> extends AbstractControl {

    private Map<String, Effect<? super T>> effects = new HashMap<>();
    private Map<String, EffectInfo> running = new HashMap<>();

    public void addEffect( String name, Effect<? super T> effect ) {
        effects.put(name, effect);
    }

    public Effect<? super T> removeEffect( String name ) {
        return effects.remove(name);
    }

    public boolean hasEffect( String name ) {
        return effects.containsKey(name);
    }

    @SuppressWarnings("unchecked")
    public EffectInfo runEffect( String name ) {
        Effect<? super T> effect = effects.get(name);
        if( effect == null ) {
            return null;
        }
        AnimationState anim = GuiGlobals.getInstance().getAnimationState();
        EffectInfo existing = running.get(effect.getChannel());
        if( existing != null && !anim.isRunning(existing.getAnimation()) ) {
            existing = null;
        }
        Animation animation = effect.create((T)getSpatial(), existing);
        if( existing != null ) {
            anim.cancel(existing.getAnimation());
        }
        EffectInfo info = new EffectInfo(name, effect, animation);
        running.put(effect.getChannel(), info);
        anim.add(animation);
        return info;
    }

    @Override
    protected void controlUpdate( float tpf ) {
    }

    @Override
    protected void controlRender( RenderManager rm, ViewPort vp ) {
    }
}
