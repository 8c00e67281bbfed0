/* Stand-in for com.simsilica.lemur.component.BorderLayout (not the real library): north/south bands, west/east sides and a centre that takes the rest. */
package com.simsilica.lemur.component;

import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.simsilica.lemur.core.GuiControl;
import com.simsilica.lemur.core.GuiLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

public class BorderLayout extends AbstractGuiComponent implements GuiLayout {

    public enum Position { North, South, East, West, Center }

    private Map<Position, Node> children = new EnumMap<>(Position.class);

    @Override
    public BorderLayout clone() {
        BorderLayout result = (BorderLayout)super.clone();
        result.children = new EnumMap<>(Position.class);
        return result;
    }

    @Override
    public <T extends Node> T addChild( T n, Object... constraints ) {
        Position p = constraints.length == 0 ? Position.Center : (Position)constraints[0];
        Node old = children.put(p, n);
        if( old != null && old != n ) {
            old.removeFromParent();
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

    private Vector3f pref( Position p ) {
        Node n = children.get(p);
        return n == null ? new Vector3f() : SpringGridLayout.prefOf(n);
    }

    @Override
    public void calculatePreferredSize( Vector3f size ) {
        Vector3f n = pref(Position.North), s = pref(Position.South), e = pref(Position.East);
        Vector3f w = pref(Position.West), c = pref(Position.Center);
        size.x += Math.max(Math.max(n.x, s.x), w.x + c.x + e.x);
        size.y += n.y + s.y + Math.max(c.y, Math.max(w.y, e.y));
        size.z += Math.max(Math.max(Math.max(n.z, s.z), Math.max(e.z, w.z)), c.z);
    }

    @Override
    public void reshape( Vector3f pos, Vector3f size ) {
        children.values().removeIf(n -> n.getParent() != getNode());
        float north = pref(Position.North).y;
        float south = pref(Position.South).y;
        float west = pref(Position.West).x;
        float east = pref(Position.East).x;
        float midHeight = size.y - north - south;
        place(Position.North, pos.x, pos.y, pos.z, size.x, north, size.z);
        place(Position.South, pos.x, pos.y - size.y + south, pos.z, size.x, south, size.z);
        place(Position.West, pos.x, pos.y - north, pos.z, west, midHeight, size.z);
        place(Position.East, pos.x + size.x - east, pos.y - north, pos.z, east, midHeight, size.z);
        place(Position.Center, pos.x + west, pos.y - north, pos.z, size.x - west - east, midHeight, size.z);
    }

    private void place( Position p, float x, float y, float z, float w, float h, float d ) {
        Node n = children.get(p);
        if( n != null ) {
            SpringGridLayout.place(n, x, y, z, w, h, d);
        }
    }
}
