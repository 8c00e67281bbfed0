/* Stand-in for com.simsilica.ext.mphys.SpawnPosition (not the real library): where a static object or character is placed. */
package com.simsilica.ext.mphys;

import com.simsilica.es.EntityComponent;
import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

/**
 *  A location and orientation, with the id of the x,z grid bin the location is in
 *  (grid cell with y = 0), so views can filter by bin.
 */
public class SpawnPosition implements EntityComponent {

    private long binId;
    private Vec3d location;
    private Quatd orientation;

    protected SpawnPosition() {
    }

    public SpawnPosition( Grid grid, Vec3d location, Quatd orientation ) {
        Vec3i cell = grid.worldToCell(location);
        this.binId = grid.cellToId(cell.x, 0, cell.z);
        this.location = location;
        this.orientation = orientation;
    }

    public Vec3d getLocation() {
        return location;
    }

    public Quatd getOrientation() {
        return orientation;
    }

    @Override
    public String toString() {
        return "SpawnPosition[bin=" + binId + ", " + location + ", " + orientation + "]";
    }
}
