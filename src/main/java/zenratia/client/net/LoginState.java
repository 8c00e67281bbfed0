/*
 * Shows a modal login popup that collects a user ID and password, hashes the password with the
 * challenge data the server sent, and sends the result to the account service. challenge() stores
 * the salt and capability list and must run before login() or hash(), which read both. login()
 * triggers the state machine's "login" transition and then hands the credentials to the account
 * service. The popup opens on enable and closes on disable, so whoever drives the state machine
 * controls when it is visible by enabling and disabling this state.
 */
package zenratia.client.net;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.account.base.HashAuthenticator;
import com.simsilica.fsm.StateMachine;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.PasswordField;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.style.ElementId;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zenratia.net.client.AccountClientService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  An app state to handle part of the login process where
 *  a user enters the information we'll login with.
 *
 */
public class LoginState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(LoginState.class);

    /**
     * Shared with the owning network state; the buttons fire its "login", "back" and "create"
     * triggers.
     */
    private StateMachine<String, String> fsm;

    /**
     * Salt from the latest challenge, mixed into the hash so each login sends different
     * credentials.
     */
    private String randomSalt;
    /**
     * Capability names reported by the server; null until the first challenge arrives.
     */
    private List<String> caps;

    // Authenticators tried in order against the server's capabilities
    private HashAuthenticator[] auths = { HashAuthenticator.SHA512 };

    private Container login;
    private TextField user;
    private PasswordField password;

    private ConnectionState connection;
    private AccountClientService account;

    /**
     * Starts disabled so the popup appears only once the state machine enables it.
     */
    public LoginState( StateMachine<String, String> fsm ) {
        this.fsm = fsm;
        setEnabled(false);
    }

    public List<String> getCaps() {
        return caps == null ? Collections.emptyList() : caps;
    }

    /**
     * Overwrites any earlier challenge, so a new one replaces the salt used by the next login.
     */
    public void challenge( String randomSalt, List<String> caps ) {
        log.info("salt:" + randomSalt + " caps:" + caps);
        this.randomSalt = randomSalt;
        this.caps = caps;
    }

    /**
     * Blank fields after trimming return silently with no trigger fired. For every authenticator
     * whose name is in caps, the credential is hash(randomSalt + hash(password)), keyed by that
     * authenticator's name.
     */
    protected void login() {
        log.info("login()");

        String userId = user.getText().trim();
        if( userId.length() == 0 ) {
            return;
        }

        String pw = password.getText().trim();
        if( pw.length() == 0 ) {
            return;
        }

        // Do the hashed login with the server
        Map<String, Object> creds = new HashMap<>();
        // When no authenticator name matches the capabilities, the map stays empty and the login
        // is still sent.
        for( HashAuthenticator hash : auths ) {
            if( caps.contains(hash.getName()) ) {
                String pHashed = hash.hash(pw);

                // We also add the random salt for this particular login
                creds.put(hash.getName(), hash.hash(randomSalt + pHashed));
            }
        }

        // The trigger runs before the request, so the machine is already authenticating when the
        // server's reply is handled.
        fsm.trigger("login", userId);
        account.login(userId, creds);
    }

    protected void back() {
        log.info("back()");
        fsm.trigger("back");
    }

    protected void createAccount() {
        log.info("createAccount()");
        fsm.trigger("create");
    }

    /**
     * Uses the first authenticator whose name appears in caps and throws when none does.
     */
    protected String hash( String s ) {
        for( HashAuthenticator hash : auths ) {
            log.info("checking hash:" + hash.getName());
            if( caps.contains(hash.getName()) ) {
                return hash.hash(s);
            }
        }
        throw new UnsupportedOperationException("Server does not support any configured authenticators");
    }

    /**
     * Only the user ID is copied into the form; the password field is left unchanged.
     */
    protected void accountCreated( String userId, String password ) {
        user.setText(userId);
    }

    @Override
    protected void initialize( Application app ) {

        // The connection state and its account service are cached here for login() to use.
        connection = getState(ConnectionState.class);
        account = connection.getService(AccountClientService.class);

        login = new Container(new ElementId("window"));
        login.addChild(new Label("Enter Login Information...", new ElementId("window.title")));
        Container props = login.addChild(new Container());
        props.addChild(new Label("User ID:"));
        // Column index 1 places the field beside the label added just before it, on the same row.
        user = props.addChild(new TextField(""), 1);
        user.setPreferredWidth(300);

        props.addChild(new Label("Password:"));
        password = props.addChild(new PasswordField(""), 1);
        password.setPreferredWidth(300);

        Container buttons = login.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        // With no label argument the button text comes from the action, which is built from the
        // method name.
        buttons.addChild(new ActionButton(new CallMethodAction(this, "login")));
        buttons.addChild(new ActionButton(new CallMethodAction("Cancel", this, "back")));
        // Blank label used as a spacer before the account creation button.
        buttons.addChild(new Label("    "));
        buttons.addChild(new ActionButton(new CallMethodAction("Create New Account", this, "createAccount")));
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        GuiGlobals globals = GuiGlobals.getInstance();
        // The popup is centered first and then shown modally over a half-transparent black
        // backdrop.
        globals.getPopupState().centerInGui(login);
        globals.getPopupState().showModalPopup(login, new ColorRGBA(0, 0, 0, 0.5f));
        globals.requestFocus(login);
    }

    @Override
    protected void onDisable() {
        // Closing here undoes the popup opened in onEnable.
        GuiGlobals.getInstance().getPopupState().closePopup(login);
    }

}
