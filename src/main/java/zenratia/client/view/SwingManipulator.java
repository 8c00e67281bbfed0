/*
 * Wraps another ManipulatorType and forwards each call to it, except primary activation, which
 * goes to the avatar's primary drag flag instead. The target is stored locally and also passed on.
 * When the delegate is null, every forwarded call does nothing, but activate still reaches the
 * avatar.
 */
package zenratia.client.view;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwingManipulator implements ManipulatorType {

    static Logger log = LoggerFactory.getLogger(SwingManipulator.class);

    private AvatarState avatar;
    private ManipulatorType delegate;

    private EntityId target;

    public SwingManipulator( AvatarState avatar, ManipulatorType delegate ) {
        this.avatar = avatar;
        this.delegate = delegate;
    }

    /**
     * Keeps its own copy of the target even though no shown method here reads it.
     */
    @Override
    public void setTarget( EntityId target ) {
        this.target = target;
        if( delegate != null ) {
            delegate.setTarget(target);
        }
    }

    @Override
    public void viewChanged( Vec3d pos, Quatd facing ) {
        if( delegate != null ) {
            delegate.viewChanged(pos, facing);
        }
    }

    @Override
    public void update( float tpf ) {
        if( delegate != null ) {
            delegate.update(tpf);
        }
    }

    @Override
    public void activate( boolean pressed ) {
        // Press and release both go to the avatar, so the drag flag follows the button state. The
        // delegate never sees primary activation.
        avatar.setPrimaryDrag(pressed);
    }

    @Override
    public void altActivate( boolean pressed ) {
        if( delegate != null ) {
            delegate.altActivate(pressed);
        }
    }

    @Override
    public void change( int delta ) {
        if( delegate != null ) {
            delegate.change(delta);
        }
    }
}
