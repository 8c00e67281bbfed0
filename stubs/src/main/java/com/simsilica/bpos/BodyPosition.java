/* Stand-in for com.simsilica.bpos.BodyPosition (not the real library): the position component of moving bodies. */
package com.simsilica.bpos;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.trans.TransitionBuffer;

/**
 *  The position, rotation, parent (null for the world) and visibility of a moving body.
 *  A viewer calls initialize() to get a transition buffer that holds this pose.
 */
public class BodyPosition implements EntityComponent {

    private Vec3d position;
    private Quatd rotation;
    private EntityId parentId;
    private boolean visible = true;
    private transient TransitionBuffer<ChildPositionTransition3d> buffer;

    protected BodyPosition() {
    }

    public BodyPosition( Vec3d position, Quatd rotation, EntityId parentId, boolean visible ) {
        this.position = position;
        this.rotation = rotation;
        this.parentId = parentId;
        this.visible = visible;
    }

    /**
     *  Creates the transition buffer (once) and puts this pose into it.
     */
    public void initialize( EntityId id, int size ) {
        if( buffer == null ) {
            buffer = new TransitionBuffer<>(size);
            buffer.addTransition(new ChildPositionTransition3d(0, position, rotation, 0, position, rotation,
                                                               parentId, visible));
        }
    }

    public TransitionBuffer<ChildPositionTransition3d> getBuffer() {
        return buffer;
    }

    @Override
    public String toString() {
        return "BodyPosition[" + position + ", " + rotation + ", parent=" + parentId + ", visible=" + visible + "]";
    }
}
