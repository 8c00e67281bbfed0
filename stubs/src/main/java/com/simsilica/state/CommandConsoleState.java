/* Stand-in for com.simsilica.state.CommandConsoleState (not the real library): a typed command line at the bottom of the screen. */
package com.simsilica.state;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.input.KeyInput;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.event.KeyAction;
import com.simsilica.lemur.event.KeyActionListener;
import com.simsilica.lemur.style.ElementId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A one-line text field along the bottom of the screen, shown and hidden
 *  by toggleConsole().  Enter hands the typed line to the CommandEntry and
 *  closes the line; Escape closes it without running anything.
 */
public class CommandConsoleState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(CommandConsoleState.class);

    private CommandEntry commandEntry = cmd -> {
        log.info("Command:" + cmd);
        return false;
    };
    private TextField entry;
    private boolean open;

    public void setCommandEntry( CommandEntry commandEntry ) {
        this.commandEntry = commandEntry;
    }

    public CommandEntry getCommandEntry() {
        return commandEntry;
    }

    public void toggleConsole() {
        setConsoleOpen(!open);
    }

    protected void setConsoleOpen( boolean open ) {
        this.open = open;
        if( !isInitialized() ) {
            return;
        }
        if( open ) {
            float width = getApplication().getCamera().getWidth() - 20;
            entry.setPreferredWidth(width);
            entry.setLocalTranslation(10, 10 + entry.getPreferredSize().y, 0);
            ((SimpleApplication)getApplication()).getGuiNode().attachChild(entry);
            GuiGlobals.getInstance().requestFocus(entry);
        } else {
            entry.removeFromParent();
            GuiGlobals.getInstance().requestFocus(null);
        }
    }

    protected void submit() {
        String cmd = entry.getText().trim();
        entry.setText("");
        setConsoleOpen(false);
        if( cmd.length() > 0 ) {
            commandEntry.runCommand(cmd);
        }
    }

    @Override
    protected void initialize( Application app ) {
        entry = new TextField("", new ElementId("console.textField"));
        entry.setSingleLine(true);
        KeyActionListener enter = (source, key) -> submit();
        entry.getActionMap().put(new KeyAction(KeyInput.KEY_RETURN), enter);
        entry.getActionMap().put(new KeyAction(KeyInput.KEY_NUMPADENTER), enter);
        entry.getActionMap().put(new KeyAction(KeyInput.KEY_ESCAPE), (source, key) -> setConsoleOpen(false));
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        setConsoleOpen(open);
    }

    @Override
    protected void onDisable() {
        entry.removeFromParent();
    }
}
