/* Stand-in for com.simsilica.mworld.tile.pc.PointType (not the real library): the kinds of far point cloud points. */
package com.simsilica.mworld.tile.pc;

/**
 *  The kind of point in a far point cloud.
 */
public enum PointType {
    Block
}
