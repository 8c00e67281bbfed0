package zenratia.client.ui;

import com.simsilica.mathd.Vec3d;

/**
 *  Interface to allow an arbitrary map layering system.
 *
 */
public interface MapLayer {

    /**
     * The center is given in world coordinates; a layer may keep a copy of it.
     */
    public void setWorldCenter( Vec3d worldCenter );
    public void setWorldRadius( double worldRadius );

}
