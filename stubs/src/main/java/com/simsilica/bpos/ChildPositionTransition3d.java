/* Stand-in for com.simsilica.bpos.ChildPositionTransition3d (not the real library): a timed move between two poses. */
package com.simsilica.bpos;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 *  A move from a start to an end position and rotation between two times (nanoseconds),
 *  relative to a parent entity (null for the world), with a visibility.
 */
public class ChildPositionTransition3d {

    private final long startTime;
    private final long endTime;
    private final Vec3d startPos;
    private final Vec3d endPos;
    private final Quatd startRot;
    private final Quatd endRot;
    private final EntityId parentId;
    private final boolean visible;

    public ChildPositionTransition3d( long startTime, Vec3d startPos, Quatd startRot,
                                      long endTime, Vec3d endPos, Quatd endRot,
                                      EntityId parentId, boolean visible ) {
        this.startTime = startTime;
        this.startPos = startPos;
        this.startRot = startRot;
        this.endTime = endTime;
        this.endPos = endPos;
        this.endRot = endRot;
        this.parentId = parentId;
        this.visible = visible;
    }

    private double mix( long time ) {
        if( endTime <= startTime ) {
            return 1;
        }
        return Math.max(0, Math.min(1, (double)(time - startTime) / (endTime - startTime)));
    }

    /**
     *  The position at the time; clamp is accepted for the callers, times are always clamped.
     */
    public Vec3d getPosition( long time, boolean clamp ) {
        return new Vec3d().interpolateLocal(startPos, endPos, mix(time));
    }

    public Quatd getRotation( long time, boolean clamp ) {
        return startRot.clone().slerpLocal(endRot, mix(time));
    }

    public EntityId getParentId( long time, boolean clamp ) {
        return parentId;
    }

    public boolean getVisibility( long time ) {
        return visible;
    }

    public Vec3d getStartPosition() {
        return startPos;
    }

    public Vec3d getEndPosition() {
        return endPos;
    }
}
