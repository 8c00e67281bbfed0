/*
 * Stand-in for com.simsilica.lemur.component.TextEntryComponent (not the real library): the text
 * of a DocumentModel with a caret (shown while focused), edited by key events: mapped key actions
 * first (backspace, delete, arrows, home, end, enter and any the code puts in the action map),
 * then typed characters.
 */
package com.simsilica.lemur.component;

import com.jme3.font.BitmapFont;
import com.jme3.font.LineWrapMode;
import com.jme3.input.KeyInput;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.shape.Quad;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.core.GuiControl;
import com.simsilica.lemur.event.KeyAction;
import com.simsilica.lemur.event.KeyActionListener;
import com.simsilica.lemur.text.DocumentModel;

import java.util.HashMap;
import java.util.Map;

public class TextEntryComponent extends TextComponent {
    private final DocumentModel model;
    private final Map<KeyAction, KeyActionListener> actionMap = new HashMap<>();
    private Character mask;
    private boolean singleLine = true;
    private int preferredLineCount = 1;
    private float preferredWidth;
    private boolean focused;
    private Geometry caret;
    private final Vector3f origin = new Vector3f();

    public TextEntryComponent( DocumentModel model, BitmapFont font ) {
        super(model.getText(), font);
        this.model = model;
        bitmapText.setLineWrapMode(LineWrapMode.NoWrap);
        actionMap.put(new KeyAction(KeyInput.KEY_BACK), (s, k) -> model.backspace());
        actionMap.put(new KeyAction(KeyInput.KEY_DELETE), (s, k) -> model.delete());
        actionMap.put(new KeyAction(KeyInput.KEY_LEFT), (s, k) -> model.left());
        actionMap.put(new KeyAction(KeyInput.KEY_RIGHT), (s, k) -> model.right());
        actionMap.put(new KeyAction(KeyInput.KEY_HOME), (s, k) -> model.home());
        actionMap.put(new KeyAction(KeyInput.KEY_END), (s, k) -> model.end());
        KeyActionListener enter = (s, k) -> {
            if( !singleLine ) {
                model.insert('\n');
            }
        };
        actionMap.put(new KeyAction(KeyInput.KEY_RETURN), enter);
        actionMap.put(new KeyAction(KeyInput.KEY_NUMPADENTER), enter);
        refresh();
    }

    @Override
    protected String displayText() {
        if( model == null ) {
            return text;
        }
        String s = model.getText();
        if( mask != null ) {
            char[] chars = new char[s.length()];
            java.util.Arrays.fill(chars, mask);
            s = new String(chars);
        }
        return s;
    }

    public DocumentModel getDocumentModel() {
        return model;
    }

    public Map<KeyAction, KeyActionListener> getActionMap() {
        return actionMap;
    }

    public void setMask( Character mask ) {
        this.mask = mask;
        refresh();
    }

    @Override
    public String getText() {
        return model.getText();
    }

    @Override
    public void setText( String s ) {
        model.setText(s);
        refresh();
    }

    public void setSingleLine( boolean f ) {
        this.singleLine = f;
        bitmapText.setLineWrapMode(f ? LineWrapMode.NoWrap : LineWrapMode.Word);
        invalidate();
    }

    public void setPreferredLineCount( int count ) {
        this.preferredLineCount = count;
        invalidate();
    }

    public void setPreferredWidth( float width ) {
        this.preferredWidth = width;
        invalidate();
    }

    public void setFocused( boolean focused ) {
        this.focused = focused;
        resetCaret();
    }

    /** Re-reads the document after a change. */
    public void refresh() {
        String d = displayText();
        text = model.getText();
        bitmapText.setText(d);
        invalidate();
        resetCaret();
    }

    public void handleKey( KeyInputEvent evt ) {
        if( !evt.isPressed() && !evt.isRepeating() ) {
            return;
        }
        KeyAction key = new KeyAction(evt.getKeyCode());
        KeyActionListener l = evt.getKeyCode() == KeyInput.KEY_UNKNOWN ? null : actionMap.get(key);
        if( l != null ) {
            l.keyAction(this, key);
        } else if( evt.getKeyChar() >= 32 && evt.getKeyChar() != 127 ) {
            model.insert(evt.getKeyChar());
        } else {
            return;
        }
        refresh();
    }

    private float lineHeight() {
        return font.getCharSet().getLineHeight() * bitmapText.getSize() / font.getCharSet().getRenderedSize();
    }

    @Override
    public void calculatePreferredSize( Vector3f size ) {
        super.calculatePreferredSize(size);
        if( preferredWidth > 0 ) {
            size.x = preferredWidth;
        }
        size.x = Math.max(size.x, 20);
        size.y = Math.max(size.y, lineHeight() * preferredLineCount);
    }

    @Override
    public void reshape( Vector3f pos, Vector3f size ) {
        super.reshape(pos, size);
        origin.set(pos);
        resetCaret();
    }

    @Override
    public void detach( GuiControl parent ) {
        if( caret != null ) {
            caret.removeFromParent();
        }
        super.detach(parent);
    }

    private void resetCaret() {
        if( getNode() == null ) {
            return;
        }
        if( caret == null ) {
            caret = new Geometry("caret", new Quad(2, lineHeight()));
            caret.setMaterial(GuiGlobals.getInstance().createMaterial(ColorRGBA.White, false).getMaterial());
        }
        if( !focused ) {
            caret.removeFromParent();
            return;
        }
        getNode().attachChild(caret);
        String before = displayText().substring(0, Math.min(model.getCarat(), displayText().length()));
        int line = before.length() - before.replace("\n", "").length();
        String lastLine = before.substring(before.lastIndexOf('\n') + 1);
        float scale = bitmapText.getSize() / font.getCharSet().getRenderedSize();
        float x = font.getLineWidth(lastLine) * scale;
        caret.setLocalTranslation(origin.x + x, origin.y - (line + 1) * lineHeight(), origin.z + 0.01f);
    }
}
