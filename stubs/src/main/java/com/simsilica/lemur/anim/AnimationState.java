/* Stand-in for com.simsilica.lemur.anim.AnimationState (not the real library): runs animations and tweens every frame. */
package com.simsilica.lemur.anim;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.util.SafeArrayList;

/**
 *  Runs the added animations every frame until they finish.
 */
public class AnimationState extends BaseAppState {

    private SafeArrayList<Animation> animations = new SafeArrayList<>(Animation.class);

    public TweenAnimation add( Tween... tweens ) {
        TweenAnimation anim = new TweenAnimation(tweens);
        add(anim);
        return anim;
    }

    public <T extends Animation> T add( T anim ) {
        animations.add(anim);
        return anim;
    }

    public boolean isRunning( Animation anim ) {
        return animations.contains(anim);
    }

    public void cancel( Animation anim ) {
        if( animations.remove(anim) ) {
            anim.cancel();
        }
    }

    @Override
    public void update( float tpf ) {
        for( Animation anim : animations.getArray() ) {
            if( !anim.animate(tpf) ) {
                animations.remove(anim);
            }
        }
    }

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
}
