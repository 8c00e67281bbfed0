/* Stand-in for com.simsilica.mblock.db.CellArrayId (not the real library): the id of a stored cell array. */
package com.simsilica.mblock.db;

import java.io.Serializable;

/**
 *  Identifies a stored cell array by a string.  Its file name is the id plus ".ca".
 */
public class CellArrayId implements Serializable {

    private String id;

    protected CellArrayId() {
    }

    public CellArrayId( String id ) {
        this.id = id;
    }

    public static CellArrayId fromString( String id ) {
        return new CellArrayId(id);
    }

    public static CellArrayId fromFileName( String fileName ) {
        return new CellArrayId(fileName.endsWith(".ca") ? fileName.substring(0, fileName.length() - 3) : fileName);
    }

    public String getFileName() {
        return id + ".ca";
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof CellArrayId && ((CellArrayId)o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
