/*
 * Shows a modal form where the user picks a port and a description for hosting a given world, with
 * a help panel beside it that tells how to reach the server. setupHosting stores the world and
 * enables the state. Enabling opens both panels and, until one fetch has succeeded, starts a
 * background fetch of the public address. Versioned references watch the port spinner and the
 * fetched address, and update rebuilds the help text when either changes and re-centers the pair
 * of panels. The form ends either in startHosting, which hands the world to NetworkState, or in
 * cancel, which closes the world off the render thread and returns to the main menu.
 */
package zenratia.client.net;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;
import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.DefaultRangedValueModel;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.RangedValueModel;
import com.simsilica.lemur.SequenceModels;
import com.simsilica.lemur.Spinner;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.ValueEditors;
import com.simsilica.lemur.ValueRenderer;
import com.simsilica.lemur.ValueRenderers;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;

import java.net.InetAddress;
import java.net.URL;

import zenratia.client.GuiState;
import zenratia.client.MainMenuState;
import zenratia.client.ProgressState;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostSetupState extends BaseAppState {


    static Logger log = LoggerFactory.getLogger(HostSetupState.class);

    /**
     * Template for the help panel, one array element per line; resetHelp replaces the #-prefixed
     * tokens with the addresses and the port range.
     */
    private static String[] HELP = new String[] {
        "Setting up your server:",
        "",
        "Set the port that users will use to connect to your",
        "server and the description that will be presented to",
        "them.",
        "",
        "Internet users will connect to your server at:",
        "Host: #internetAddress",
        "Port: #basePort",
        "",
        "For internet users, make sure your internet firewall",
        "directs ports #basePort - #maxPort",
        "to IP address: #localAddress",
        ""
    };

    /**
     * World being set up; it is owned here until startHosting hands it on or cancel or cleanup
     * closes it, and it is null once any of these has happened.
     */
    private WorldManager world;

    private Vector2f guiSize;
    private Container window;
    private Label title;
    private Spinner<Double> port;
    private TextField description;

    private Container helpWindow;
    private Label help;

    private String ipRestUrl = "https://api.ipify.org";
    private boolean addressFound;
    /**
     * Both addresses start as Unknown and become ERROR if their lookup fails; the public one is
     * changed only through the application's task queue.
     */
    private VersionedHolder<String> localAddress = new VersionedHolder<>("Unknown");
    private VersionedHolder<String> internetAddress = new VersionedHolder<>("Unknown");
    /**
     * Tracks changes to the public address so update knows when the help text is stale.
     */
    private VersionedReference<String> ipRef = internetAddress.createReference(); 
    /**
     * Tracks the spinner's model; it is created in initialize.
     */
    private VersionedReference<Double> portRef;

    public HostSetupState() {
        // The state is attached disabled, and setupHosting enables it.
        setEnabled(false);
    }

    public void setupHosting( WorldManager world ) {
        this.world = world;
        // title is created in initialize, so this must be called after the state has been
        // initialized.
        this.title.setText("Setup Hosting for:" + world.getInfo().getName());
        setEnabled(true);
    }

    protected void startHosting() {
        // Runs from the start button; a bad value shows an error and leaves the form open.
        Double p = port.getValue();
        // Ports 1..65535 are accepted, the spinner's range.
        if( p == null || p.intValue() < 1 || p.intValue() > 65535 ) {
            getState(GuiState.class).showError("Bad Port", "Please specify a valid port number\nbetween 1 and 65535");
            return;
        }
        
        getState(NetworkState.class).startHosting(world, p.intValue(), description.getText()); 
        // Clearing the world here keeps cancel and cleanup from closing a world that hosting now
        // uses.
        this.world = null;
        setEnabled(false);
    }

    public void cancel() {
        if( world != null ) {
            ProgressState.ProgressTracker tracker = getState(ProgressState.class).createTracker("worldShutdown", "Closing world...");
            
            // The field is cleared here, on the render thread, so a second cancel closes nothing.
            WorldManager closing = world;
            world = null;
            // close runs on its own thread so the render loop keeps drawing the progress tracker;
            // back is queued so the state change happens on the update thread, and the finally
            // block always closes the tracker.
            new Thread(()->{
                try {                
                    closing.close();
                    getApplication().enqueue(()->{
                        back();
                    });
                } finally {
                    tracker.close();
                }
            }).start();
            
        }        
    }

    protected void back() {
        setEnabled(false);
        getState(MainMenuState.class).setEnabled(true);
    }

    /**
     * Falls back to 4234, the spinner's initial value, when the spinner holds no value.
     */
    public int getPort() {
        Double val = port.getValue();
        if( val == null ) {
            return 4234;
        }
        return val.intValue();
    }

    /**
     * Rebuilds the help text from HELP; with port 4234 the forwarded range reads 4234 - 4238, the
     * base port plus the next four.
     */
    protected void resetHelp() {
        String s = String.join("\n", HELP);
        s = s.replaceAll("#internetAddress", internetAddress.getObject());
        s = s.replaceAll("#localAddress", localAddress.getObject());
        s = s.replaceAll("#basePort", String.valueOf(getPort()));
        s = s.replaceAll("#maxPort", String.valueOf(getPort() + 4));
        help.setText(s);
    }

    /**
     * Blocking HTTP GET of the configured address service, meant for a worker thread; the response
     * body is used as the address as-is. The holder is set through the application queue so that
     * ipRef sees the change during update. addressFound is set only on success, so after a failure
     * it stays false and the next onEnable tries again.
     */
    protected void fetchInternetAddress() {
        if( addressFound ) {
            return;
        }

        try {
            URL u = new URL(ipRestUrl);
            String internet = Resources.toString(u, Charsets.UTF_8);
            log.info("Retrieved public address:" + internet);
            getApplication().enqueue(()->{
                internetAddress.setObject(internet);
            });
            addressFound = true;
        } catch( Exception e ) {
            log.error("Error fetching internet addresses from:" + ipRestUrl, e);
            getApplication().enqueue(()->{
                internetAddress.setObject("ERROR");
            });
        }
    }

    /**
     * Runs synchronously during initialize, before the first resetHelp, so the local address is in
     * place when the help text is first built.
     */
    protected void fetchLocalAddress() {
        try {                                
            String local = InetAddress.getLocalHost().getHostAddress();
            log.info("Retrieved local address:" + local);
            localAddress.setObject(local);                
        } catch( Exception e ) {
            log.error("Error fetching local IP address", e);
            localAddress.setObject("ERROR");
        }
    }

    @Override
    protected void initialize(Application app) {
        fetchLocalAddress();

        window = new Container(new ElementId("window"));
        this.title = window.addChild(new Label("Host World", new ElementId("window.title")));

        Container properties = window.addChild(new Container());
        properties.addChild(new Label("Port:"));
        // Spinner range is 1 to 65535, starting at 4234 and stepping by 1; the values are doubles,
        // so the renderer and the editor both format with %.0f to show whole numbers.
        RangedValueModel range = new DefaultRangedValueModel(1, 65535, 4234);
        ValueRenderer<Double> renderer = ValueRenderers.formattedRenderer("%.0f", "error");        
        port = properties.addChild(new Spinner(SequenceModels.rangedSequence(range, 1, 1), renderer), 1); 
        port.setValueEditor(ValueEditors.doubleEditor("%.0f"));
        portRef = port.getModel().createReference();

        window.addChild(new Label("Server Description:"));
        this.description = window.addChild(new TextField("This is my server."));
        this.description.setSingleLine(false);
        this.description.setPreferredLineCount(5);
        this.description.setPreferredWidth(375);
        
        window.addChild(new Label("Additional settings would go here.\n\n\n"));

        Container buttons = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        // These buttons call startHosting and cancel by method name, so renaming either method
        // detaches its button.
        buttons.addChild(new ActionButton(new CallMethodAction(this, "startHosting")));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "cancel")));

        // Configure the help panel
        ElementId helpId = new ElementId("help");
        // The help panel is not a popup; onEnable attaches it directly to the popup GUI node
        // beside the modal window.
        helpWindow = new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Last, FillMode.Even), helpId.child("window"));
        helpWindow.addChild(new Label("Help", helpId.child("title")));
        help = helpWindow.addChild(new Label("This is where help goes.", helpId.child("label")));
        resetHelp();
    }

    @Override
    protected void cleanup(Application app) {
        // Do we have a world manager open?
        if( world != null ) {
            // A world still held at cleanup was neither handed to hosting nor cancelled, so it is
            // closed here on the current thread.
            log.warn("Closing world that was left open:" + world);
            world.close();
        }        
    }

    @Override
    protected void onEnable() {
        // Fetch the external IP if necessary
        if( !addressFound ) {
            new Thread(()->fetchInternetAddress()).start();
        }

        GuiGlobals globals = GuiGlobals.getInstance();
        // guiSize is read here, before update first runs, and update uses it to center the panels.
        guiSize = globals.getPopupState().getGuiSize();
        
        globals.getPopupState().centerInGui(window);
        // The modal popup shades the rest of the screen with half-transparent black.
        globals.getPopupState().showModalPopup(window, new ColorRGBA(0, 0, 0, 0.5f));
        globals.getPopupState().getGuiNode().attachChild(helpWindow);
        globals.requestFocus(window);
    }

    @Override
    protected void onDisable() {
        window.removeFromParent();
        helpWindow.removeFromParent();
    }

    @Override
    public void update( float tpf ) {
        boolean helpChanged = false;
        // Each reference is updated on every call, so each one clears its change flag even when
        // the other has already triggered a rebuild.
        if( portRef.update() ) {
            helpChanged = true;
        }
        if( ipRef.update() ) {
            helpChanged = true;
        }
        if( helpChanged ) {
            resetHelp();
        }

        Vector3f size = window.getSize();
        Vector3f helpSize = helpWindow.getSize();
        // Centers the form and the help panel side by side. With a 1280-wide GUI, a 400-wide form
        // and a 300-wide help panel, width is 700, the form starts at 290 and the help panel at
        // 740, 50 units right of the form's edge. The help panel is also centered vertically
        // against the form.
        float width = helpSize.x + size.x;        
        Vector3f loc = window.getLocalTranslation();
        loc.x = guiSize.x * 0.5f - width * 0.5f;
        window.setLocalTranslation(loc); 
        helpWindow.setLocalTranslation(loc.x + size.x + 50, loc.y + (helpSize.y - size.y) * 0.5f, loc.z);       
    }
}
