/* Stand-in for com.simsilica.mworld.tile.TerrainImageType (not the real library): the kinds of terrain image. */
package com.simsilica.mworld.tile;

/**
 *  Terrain images hold either ground heights or fluid (water) heights.
 */
public enum TerrainImageType {
    Terrain,
    Fluid
}
