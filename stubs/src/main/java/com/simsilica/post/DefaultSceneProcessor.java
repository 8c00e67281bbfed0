/* Stand-in for com.simsilica.post.DefaultSceneProcessor (not the real library): a SceneProcessor that does nothing by default. */
package com.simsilica.post;

import com.jme3.post.SceneProcessor;
import com.jme3.profile.AppProfiler;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.texture.FrameBuffer;

/**
 *  A SceneProcessor with empty methods, so subclasses override only
 *  what they need.
 */
public class DefaultSceneProcessor implements SceneProcessor {

    private boolean initialized;

    @Override
    public void initialize( RenderManager rm, ViewPort vp ) {
        initialized = true;
    }

    @Override
    public void reshape( ViewPort vp, int w, int h ) {
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void preFrame( float tpf ) {
    }

    @Override
    public void postQueue( RenderQueue rq ) {
    }

    @Override
    public void postFrame( FrameBuffer out ) {
    }

    @Override
    public void cleanup() {
        initialized = false;
    }

    @Override
    public void setProfiler( AppProfiler profiler ) {
    }
}
