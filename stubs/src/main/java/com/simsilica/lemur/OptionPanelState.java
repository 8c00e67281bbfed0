/*
 * Stand-in for com.simsilica.lemur.OptionPanelState (not the real library): shows a modal window
 * with a title, a message and a button per action; any button runs its action and closes the
 * window. Without actions the window gets an "Ok" button.
 */
package com.simsilica.lemur;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.style.ElementId;

public class OptionPanelState extends BaseAppState {
    private Container current;

    public void show( String title, String message, Action... options ) {
        close();
        Container window = new Container(new ElementId("optionPanel.window").child("window"));
        window.addChild(new Label(title, new ElementId("optionPanel.title").child("title")));
        window.addChild(new Label(message, new ElementId("optionPanel.message")));
        Container buttons = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y, FillMode.Even, FillMode.Even)));
        if( options.length == 0 ) {
            options = new Action[] {new EmptyAction("Ok")};
        }
        for( Action a : options ) {
            ActionButton b = buttons.addChild(new ActionButton(a));
            b.addClickCommands(source -> closeWindow(window));
        }
        current = window;
        GuiGlobals.getInstance().getPopupState().centerInGui(window);
        GuiGlobals.getInstance().getPopupState().showModalPopup(window, new ColorRGBA(0, 0, 0, 0.5f));
    }

    private void closeWindow( Container window ) {
        GuiGlobals.getInstance().getPopupState().closePopup(window);
        if( current == window ) {
            current = null;
        }
    }

    public void close() {
        if( current != null ) {
            GuiGlobals.getInstance().getPopupState().closePopup(current);
            current = null;
        }
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
        close();
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
