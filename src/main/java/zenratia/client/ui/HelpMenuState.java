/*
 * An in-game help popup that shows two side-by-side columns of fixed help text and a close button,
 * as a modal window. The state starts disabled. Enabling it centers the window and shows it over a
 * dimmed screen, and disabling it removes the window again. The close button does not disable the
 * state itself; it asks GameSessionState to trigger "returnToGame" and leaves the rest to that
 * session state.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.TabbedPanel;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.style.ElementId;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds its window once in initialize and then only moves it into or out of the popup layer as
 * the enabled flag changes.
 */
public class HelpMenuState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(HelpMenuState.class);

    private Container window;
    private TabbedPanel tabs;

    public HelpMenuState() {
        // Starting disabled means that attaching the state runs initialize but does not show the
        // popup. It appears only once something enables it.
        setEnabled(false);
    }

    public void toggleEnabled() {
        // Flips the current enabled flag, so calling this twice leaves the state as it was.
        setEnabled(!isEnabled());
    }

    public void close() {
        // Hands control back to the session state instead of calling setEnabled(false) here. Any
        // cleanup that "returnToGame" performs therefore also runs when the player closes help.
        getState(GameSessionState.class).trigger("returnToGame");
    }

    @Override
    protected void initialize(Application app) {
 
        window = new Container(new ElementId("help.popup"));
 
        window.addChild(new Label("In Game Help", new ElementId("window.title")));

 
        // Children are laid out along X, so col1 and col2 sit next to each other rather than
        // stacked.
        Container help = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));        
        Container col1 = help.addChild(new Container());
        col1.setInsets(new Insets3f(10, 10, 10, 10));
        Container col2 = help.addChild(new Container());
        col2.setInsets(new Insets3f(10, 10, 10, 10));
        
        // Each block of help text is one string, and each newline becomes a new line in the Label.
        // The leading spaces are what indent the answers under their questions.
        String left = "What can I do?\n"
                      + "    Currently, you can walk around the world and\n"
                      + "    build things including custom objects.\n"
                      + "    More exciting things to come in future updates.\n"
                      + "\n"
                      + "What are the controls?\n"
                      + "    WASD moves and Mouse looks. Shift runs.\n"
                      + "    Space jumps.  'Q' flies up.\n"
                      + "    Left mouse deletes a block.\n"
                      + "    Right mouse places a block.\n"
                      + "    'C' selects the block type under the cursor.\n"                
                      + "    'E' opens the block type selector menu.\n"
                      + "    Mouse wheel changes block rotation.\n"
                      + "    Tab opens/closes the player menu with the map.\n"
                      + "    'I' opens the inventory view.\n"
                      + "    Esc opens the in-game menu with the settings\n"
                      + "      menu, exit button, etc.\n"
                      + "    Enter/return opens the chat bar/command console\n"
                      + "      which in single player doesn't do much.\n"
                      + "    F5 toggles third person view.\n"
                      + "    F10 toggles detailed JME frame stats.\n"
                      + "\n"
                      + "    PrtScr will save a screen shot.\n"
                      + "\n"
                      + "If you take some cool screen shots and post them\n"
                      + "@ me and I'll repost them!";

        String right = "Why are things so slow when I first start?\n"
                + "    When a new world is created, the far buildings have to be\n"
                + "    generated. This is currently kind of slow.\n"
                + "    You can tell if this is happening by looking at the upper\n"
                + "    right debug panel at 'Low:' with 'Queued' and 'Active'. \n"
                + "    These indicate how many tiles are in progress with detailed\n"
                + "    progress on the active items in the lower right of the screen.\n"
                + "    Once this generation completes it is saved and won't have\n"
                + "    to do it again for this world. Crossing a new tile boundary\n"
                + "    will add 5 new tasks as it generates the newly discovered\n"
                + "    tiles.\n"
                + "\n"
                + "Is lighting correct?\n"
                + "    There are some bugs in the lighting updates as there are\n"
                + "    some differences in how dynamic lighting is calculated\n"
                + "    versus the whole world initial calculation.\n"
                + "    Holding the control key and left clicking a block will \n"
                + "    regenerate the lighting for an area.\n"
                + "    (Note: it's actually the full world generation that is most\n"
                + "     wrong though.)";

        col1.addChild(new Label(left));
        col2.addChild(new Label(right));

        Container buttons = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        // The empty labels before and after the button take up the side cells of the row, so the
        // button ends up in the middle.
        buttons.addChild(new Label(""));
        
        // CallMethodAction finds close by name through reflection, so renaming close would break
        // this button at run time without a compile error.
        ActionButton button = buttons.addChild(new ActionButton(new CallMethodAction(this, "close")));
        button.setTextHAlignment(HAlignment.Center);
        
        buttons.addChild(new Label(""));
    }

    @Override
    protected void cleanup(Application app) {
    }

    @Override
    protected void onEnable() {
        // Centering and showing are queued on the application rather than done inside onEnable.
        // They therefore run on a later update, after the enable call has returned.
        getApplication().enqueue(() -> {
            getState(GuiState.class).center(window);
            // The modal popup blocks input to the GUI beneath it. The 0.75 alpha black backdrop
            // dims the game behind the window.
            GuiGlobals.getInstance().getPopupState().showModalPopup(window, new ColorRGBA(0, 0, 0, 0.75f));
        });
    }

    @Override
    public void update(float tpf) {
    }

    @Override
    protected void onDisable() {
        // Removing the window from its parent is what takes it out of the popup layer. The state
        // keeps the window, so enabling again shows the same instance.
        window.removeFromParent();
    }
}
