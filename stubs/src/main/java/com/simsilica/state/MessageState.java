/* Stand-in for com.simsilica.state.MessageState (not the real library): coloured message lines that fade away. */
package com.simsilica.state;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.style.ElementId;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 *  Shows coloured message lines above the bottom left corner of the
 *  screen.  Each line stays for a while, then fades out and goes.
 *  addMessage() may be called from any thread.
 */
public class MessageState extends BaseAppState {

    public static final ElementId MESSAGE_ID = new ElementId("message.label");

    private static final float SHOW_TIME = 10;
    private static final float FADE_TIME = 2;
    private static final int MAX_LINES = 20;

    private ConcurrentLinkedQueue<Message> pending = new ConcurrentLinkedQueue<>();
    private List<Message> lines = new ArrayList<>();
    private Container column;

    public void addMessage( String text, ColorRGBA color ) {
        pending.add(new Message(text, color));
    }

    @Override
    protected void initialize( Application app ) {
        column = new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.None, FillMode.None), new ElementId("message.container"));
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        ((SimpleApplication)getApplication()).getGuiNode().attachChild(column);
    }

    @Override
    public void update( float tpf ) {
        boolean changed = false;
        for( Message m; (m = pending.poll()) != null; ) {
            m.label = new Label(m.text, MESSAGE_ID);
            m.label.setColor(m.color.clone());
            lines.add(m);
            changed = true;
        }
        while( lines.size() > MAX_LINES ) {
            lines.remove(0);
            changed = true;
        }
        for( Message m : new ArrayList<>(lines) ) {
            m.time += tpf;
            if( m.time > SHOW_TIME + FADE_TIME ) {
                lines.remove(m);
                changed = true;
            } else if( m.time > SHOW_TIME ) {
                m.label.setAlpha(1 - (m.time - SHOW_TIME) / FADE_TIME);
            }
        }
        if( changed ) {
            column.clearChildren();
            for( Message m : lines ) {
                column.addChild(m.label);
            }
        }
        // Bottom left, above the console line
        column.setLocalTranslation(10, 40 + column.getPreferredSize().y, 0);
    }

    @Override
    protected void onDisable() {
        column.removeFromParent();
    }

    private static class Message {
        String text;
        ColorRGBA color;
        Label label;
        float time;

        Message( String text, ColorRGBA color ) {
            this.text = text;
            this.color = color;
        }
    }
}
