/*
 * Stand-in for com.simsilica.lemur.component.SpringGridLayout (not the real library): places
 * children in a grid of rows along the major axis and columns along the minor axis. A child added
 * without constraints starts a new row, one int puts it in that column of the last row, two ints
 * give row and column. Room beyond the preferred sizes goes to cells by the fill modes; too little
 * room shrinks every cell alike.
 */
package com.simsilica.lemur.component;

import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.core.GuiControl;
import com.simsilica.lemur.core.GuiLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class SpringGridLayout extends AbstractGuiComponent implements GuiLayout {
    private final Axis mainAxis;
    private final Axis minorAxis;
    private final FillMode mainFill;
    private final FillMode minorFill;
    private Map<Long, Node> children = new LinkedHashMap<>();
    private int lastRow = -1;

    public SpringGridLayout() {
        this(Axis.Y, Axis.X, FillMode.Even, FillMode.Even);
    }

    public SpringGridLayout( Axis mainAxis, Axis minorAxis ) {
        this(mainAxis, minorAxis, FillMode.Even, FillMode.Even);
    }

    public SpringGridLayout( Axis mainAxis, Axis minorAxis, FillMode mainFill, FillMode minorFill ) {
        this.mainAxis = mainAxis;
        this.minorAxis = minorAxis;
        this.mainFill = mainFill;
        this.minorFill = minorFill;
    }

    private static long key( int row, int col ) {
        return ((long)row << 32) | (col & 0xffffffffL);
    }

    private static int row( long key ) {
        return (int)(key >> 32);
    }

    private static int col( long key ) {
        return (int)key;
    }

    @Override
    public SpringGridLayout clone() {
        SpringGridLayout result = (SpringGridLayout)super.clone();
        result.children = new LinkedHashMap<>();
        result.lastRow = -1;
        return result;
    }

    @Override
    public <T extends Node> T addChild( T n, Object... constraints ) {
        int row;
        int col;
        if( constraints.length == 0 ) {
            row = lastRow + 1;
            col = 0;
        } else if( constraints.length == 1 ) {
            row = Math.max(lastRow, 0);
            col = ((Number)constraints[0]).intValue();
        } else {
            row = ((Number)constraints[0]).intValue();
            col = ((Number)constraints[1]).intValue();
        }
        lastRow = Math.max(lastRow, row);
        Node old = children.put(key(row, col), n);
        if( old != null && old != n && getNode() != null ) {
            getNode().detachChild(old);
        }
        if( getNode() != null ) {
            getNode().attachChild(n);
        }
        invalidate();
        return n;
    }

    @Override
    public void removeChild( Node n ) {
        if( children.values().remove(n) ) {
            n.removeFromParent();
            invalidate();
        }
    }

    @Override
    public Collection<Node> getChildren() {
        return new ArrayList<>(children.values());
    }

    @Override
    public void clearChildren() {
        for( Node n : children.values() ) {
            n.removeFromParent();
        }
        children.clear();
        lastRow = -1;
        invalidate();
    }

    @Override
    public void attach( GuiControl parent ) {
        super.attach(parent);
        for( Node n : children.values() ) {
            getNode().attachChild(n);
        }
    }

    @Override
    public void detach( GuiControl parent ) {
        for( Node n : children.values() ) {
            n.removeFromParent();
        }
        super.detach(parent);
    }

    static Vector3f prefOf( Node n ) {
        GuiControl c = n.getControl(GuiControl.class);
        return c == null ? new Vector3f() : c.getPreferredSize();
    }

    static void place( Node n, float x, float y, float z, float w, float h, float d ) {
        n.setLocalTranslation(x, y, z);
        GuiControl c = n.getControl(GuiControl.class);
        if( c != null ) {
            c.setSize(new Vector3f(Math.max(w, 0), Math.max(h, 0), d));
        }
    }

    private int[] counts() {
        int rows = 0;
        int cols = 0;
        for( long k : children.keySet() ) {
            rows = Math.max(rows, row(k) + 1);
            cols = Math.max(cols, col(k) + 1);
        }
        return new int[] {rows, cols};
    }

    /** Preferred sizes of rows (along the main axis) and columns (along the minor axis), plus depth. */
    private float[][] prefs() {
        int[] n = counts();
        float[] rows = new float[n[0]];
        float[] cols = new float[n[1]];
        float z = 0;
        for( Map.Entry<Long, Node> e : children.entrySet() ) {
            Vector3f pref = prefOf(e.getValue());
            int r = row(e.getKey());
            int c = col(e.getKey());
            rows[r] = Math.max(rows[r], pref.get(mainAxis.index()));
            cols[c] = Math.max(cols[c], pref.get(minorAxis.index()));
            z = Math.max(z, pref.z);
        }
        return new float[][] {rows, cols, {z}};
    }

    @Override
    public void calculatePreferredSize( Vector3f size ) {
        float[][] p = prefs();
        Vector3f pref = new Vector3f();
        pref.set(mainAxis.index(), sum(p[0]));
        pref.set(minorAxis.index(), sum(p[1]));
        size.x += pref.x;
        size.y += pref.y;
        size.z += p[2][0];
    }

    private static float sum( float[] a ) {
        float s = 0;
        for( float f : a ) {
            s += f;
        }
        return s;
    }

    static float[] distribute( float[] pref, float total, FillMode fill ) {
        int n = pref.length;
        float[] result = pref.clone();
        if( n == 0 ) {
            return result;
        }
        float extra = total - sum(pref);
        if( fill == FillMode.ForcedEven ) {
            java.util.Arrays.fill(result, total / n);
        } else if( extra < 0 ) {
            float s = sum(pref);
            for( int i = 0; i < n; i++ ) {
                result[i] = s == 0 ? 0 : pref[i] * total / s;
            }
        } else {
            switch( fill ) {
                case Even:
                    for( int i = 0; i < n; i++ ) {
                        result[i] += extra / n;
                    }
                    break;
                case Proportional:
                    float s = sum(pref);
                    for( int i = 0; i < n; i++ ) {
                        result[i] += s == 0 ? extra / n : extra * pref[i] / s;
                    }
                    break;
                case First:
                    result[0] += extra;
                    break;
                case Last:
                    result[n - 1] += extra;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    @Override
    public void reshape( Vector3f pos, Vector3f size ) {
        children.values().removeIf(n -> n.getParent() != getNode());
        float[][] p = prefs();
        float[] rows = distribute(p[0], size.get(mainAxis.index()), mainFill);
        float[] cols = distribute(p[1], size.get(minorAxis.index()), minorFill);
        float[] rowStart = new float[rows.length];
        float[] colStart = new float[cols.length];
        for( int i = 1; i < rows.length; i++ ) {
            rowStart[i] = rowStart[i - 1] + rows[i - 1];
        }
        for( int i = 1; i < cols.length; i++ ) {
            colStart[i] = colStart[i - 1] + cols[i - 1];
        }
        for( Map.Entry<Long, Node> e : children.entrySet() ) {
            int r = row(e.getKey());
            int c = col(e.getKey());
            Vector3f offset = new Vector3f();
            Vector3f cell = new Vector3f(0, 0, size.z);
            offset.set(mainAxis.index(), rowStart[r]);
            offset.set(minorAxis.index(), colStart[c]);
            cell.set(mainAxis.index(), rows[r]);
            cell.set(minorAxis.index(), cols[c]);
            place(e.getValue(), pos.x + offset.x, pos.y - offset.y, pos.z, cell.x, cell.y, cell.z);
        }
    }
}
