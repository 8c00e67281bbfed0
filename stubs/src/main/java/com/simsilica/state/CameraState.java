/* Stand-in for com.simsilica.state.CameraState (not the real library): keeps the main camera's field of view. */
package com.simsilica.state;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.renderer.Camera;

/**
 *  Sets the main camera's perspective from a field of view (degrees),
 *  also after the window is resized.
 */
public class CameraState extends BaseAppState {

    private float fieldOfView = 45;
    private float near = 0.1f;
    private float far = 1000;
    private int width;
    private int height;

    public void setFieldOfView( float fieldOfView ) {
        this.fieldOfView = fieldOfView;
        if( isInitialized() ) {
            resetCamera();
        }
    }

    public float getFieldOfView() {
        return fieldOfView;
    }

    protected void resetCamera() {
        Camera cam = getApplication().getCamera();
        width = cam.getWidth();
        height = cam.getHeight();
        cam.setFrustumPerspective(fieldOfView, (float)width / height, near, far);
    }

    @Override
    protected void initialize( Application app ) {
        near = app.getCamera().getFrustumNear();
        far = app.getCamera().getFrustumFar();
        resetCamera();
    }

    @Override
    public void update( float tpf ) {
        Camera cam = getApplication().getCamera();
        if( cam.getWidth() != width || cam.getHeight() != height ) {
            resetCamera();
        }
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
