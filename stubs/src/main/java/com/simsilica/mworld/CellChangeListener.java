/* Stand-in for com.simsilica.mworld.CellChangeListener (not the real library): told when world cells change. */
package com.simsilica.mworld;

/**
 *  Receives the cell and light changes of a leaf.
 */
public interface CellChangeListener {

    public void cellChanged( CellChangeEvent event );
}
