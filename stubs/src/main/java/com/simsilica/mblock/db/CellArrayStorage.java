/* Stand-in for com.simsilica.mblock.db.CellArrayStorage (not the real library): a store of cell arrays. */
package com.simsilica.mblock.db;

/**
 *  A store of cell arrays by CellArrayId.  The client only declares a field of this type.
 */
public interface CellArrayStorage {
}
