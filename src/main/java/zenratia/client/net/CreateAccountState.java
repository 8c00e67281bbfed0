/*
 * Shows an account creation form with a user ID and a password entered twice, plus a help panel
 * placed beside it. createAccount validates the trimmed input, hashes the password through
 * LoginState, fires "create" on the state machine and asks AccountClientService to create the
 * account. On success, it enqueues LoginState.accountCreated with the user ID and plain password.
 * initialize takes the service from ConnectionState, so that state must already be attached with
 * an AccountClientService added to its client. Enabling shows a modal popup, and update keeps it
 * and the help panel side by side.
 */
package zenratia.client.net;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.simsilica.fsm.StateMachine;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.PasswordField;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.style.ElementId;

import java.util.HashMap;
import java.util.Map;

import zenratia.net.client.AccountClientService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Allows the user to fill in account information and creates an account.
 *
 */ 
public class CreateAccountState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(CreateAccountState.class);
 
    /**
     * resetHelp joins these lines with newlines into the help label.
     */
    private static final String[] HELP = {
                "Enter new account information.",
                "",
                "User ID must be at least 3 characters.",
                "Passwords must by at least 8 characters.",
                "",
                "The plain text password and the answers to any",
                "security questions are never sent without being",
                "SHA-512 hashed on the client.  The server only",
                "sees and stores the one-way hash."
            };
            
    private StateMachine<String, String> fsm;    

    private Vector2f guiSize;
            
    private Container createAccount;
    private TextField user;
    private PasswordField password;
    private PasswordField confirm;
    
    private ConnectionState connection;    
    private AccountClientService account;
    
    private Container helpWindow;
    private Label help;
    
    /**
     * The state starts disabled; the form only appears once the state is enabled.
     */
    public CreateAccountState( StateMachine<String, String> fsm ) {
        this.fsm = fsm;
        setEnabled(false);
    }
    
    protected void showError( String title, String message ) {
        // The panel is shown with an empty action array, so no extra actions are added to it.
        getState(OptionPanelState.class).show(title, message, new Action[0]);
    }


    protected void createAccount() {
        log.info("createAccount()");
        
        // The ID is trimmed before the length check, so "ab " becomes "ab" and is rejected as 2
        // characters.
        String userId = user.getText().trim();
        if( userId.length() < 3 ) {
            showError("Invalid User ID", "User ID must be at least 3 characters.");
            return;
        }
        
        // Validate password
        String p1 = password.getText().trim();
        String p2 = confirm.getText().trim();
        if( p1.length() < 8 ) {
            showError("Invalid Password", "Password must be at least 8 characters.");
            return;
        }
        if( !p1.equals(p2) ) {
            showError("Invalid Password", "Password and confirmation do not match.");
            return;
        }
        
        Map<String, Object> credentials = new HashMap<String, Object>();
        // The credentials map holds only the hash under the key "sha512"; the plain password is
        // never put in it.
        credentials.put("sha512", getState(LoginState.class).hash(p1));
 
        // The transition fires before the request is sent, not when the reply arrives.
        fsm.trigger("create");
               
        account.createAccount(userId, credentials, (success, message)->{
            log.info( "accountStatus(" + success + ", " + message + ")");
            // A failed reply is only logged here and does not trigger any transition.
            if( success ) {
                // Let the login state continue with the new account
                getApplication().enqueue(()->{ getState(LoginState.class).accountCreated(userId, p1); });                
            }
        });
    }
    
    protected void back() {
        log.info("back()");
        fsm.trigger("back");
    }
    
    protected void initialize( Application app ) {
        connection = getState(ConnectionState.class);
        account = connection.getService(AccountClientService.class);
        
        createAccount = new Container(new ElementId("window"));
 
        createAccount.addChild(new Label("Account Creation", new ElementId("window.title")));
        Container props = createAccount.addChild(new Container());
        // The inner form gets 5-unit insets and no background of its own.
        props.setInsets(new Insets3f(5, 5, 5, 5));
        props.setBackground(null);
        
        props.addChild(new Label("New User ID:")); 
        user = props.addChild(new TextField(""), 1);
        user.setPreferredWidth(300);
        
        // Empty labels act as spacer rows in the form grid.
        props.addChild(new Label(""));
               
        props.addChild(new Label("New Password:"));
        password = props.addChild(new PasswordField(""), 1);
        password.setPreferredWidth(300);
        props.addChild(new Label("Confirm Password:"));
        confirm = props.addChild(new PasswordField(""), 1);
        confirm.setPreferredWidth(300);
        props.addChild(new Label(""));
       
        Container buttons = createAccount.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y))); 
        buttons.addChild(new ActionButton(new CallMethodAction(this, "createAccount")));
        // The explicit "Cancel" label replaces the method name as the button text, while the
        // button still calls back.
        buttons.addChild(new ActionButton(new CallMethodAction("Cancel", this, "back")));                
 
        ElementId helpId = new ElementId("help");
        helpWindow = new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Last, FillMode.Even), helpId.child("window"));
        helpWindow.addChild(new Label("Help", helpId.child("title")));
        help = helpWindow.addChild(new Label("This is where help goes.", helpId.child("label")));
        resetHelp();
    }
    

    @Override
    protected void cleanup( Application app ) {    
    }
    
    @Override
    protected void onEnable() {
               
        GuiGlobals globals = GuiGlobals.getInstance();
        this.guiSize = globals.getPopupState().getGuiSize();
        globals.getPopupState().centerInGui(createAccount); 
        globals.getPopupState().showModalPopup(createAccount, new ColorRGBA(0,0,0,0.5f));
        globals.getPopupState().getGuiNode().attachChild(helpWindow);
        globals.requestFocus(createAccount);
    }
    
    @Override
    protected void onDisable() {
        // Closing the popup removes the modal form, while the help window is detached directly
        // because it was never part of the popup.
        GuiGlobals.getInstance().getPopupState().closePopup(createAccount);
        helpWindow.removeFromParent();
    }
    
    @Override
    public void update( float tpf ) {
        // Center the window and the help window side by side.
        Vector3f size = createAccount.getSize();
        Vector3f helpSize = helpWindow.getSize();
        float width = helpSize.x + size.x;
        Vector3f loc = createAccount.getLocalTranslation();
        loc.x = guiSize.x * 0.5f - width * 0.5f;
        createAccount.setLocalTranslation(loc);
        helpWindow.setLocalTranslation(loc.x + size.x + 50, loc.y + (helpSize.y - size.y) * 0.5f, loc.z); 

    }
    
    protected void resetHelp() {
        
        String s = String.join("\n", HELP);
        help.setText(s);        
    }
}
