/*
 * Shows a modal connect window with a host field, a port spinner and a list of public hosts, with
 * a help panel placed beside it. Enabling starts a background fetch of the host list, and the
 * results are enqueued onto the application thread into the list that backs the ListBox. Each
 * frame, update copies a newly selected host into the fields and keeps the two windows centered as
 * a pair. Connect hands host and port to NetworkState with a callback. Success disables this state
 * and the main menu, while cancel disables this state and re-enables the menu.
 */
package zenratia.client.net;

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
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.RangedValueModel;
import com.simsilica.lemur.SequenceModels;
import com.simsilica.lemur.Spinner;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.ValueEditors;
import com.simsilica.lemur.ValueRenderer;
import com.simsilica.lemur.ValueRenderers;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.lemur.value.DefaultValueRenderer;

import java.io.IOException;
import java.net.URL;

import zenratia.client.MainMenuState;
import zenratia.net.info.HostInfo;
import zenratia.net.info.HostList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Allows the user to fill in host and port to connect to
 *  a server somewhere.  Also initiates the connection.
 *
 */ 
public class ConnectToHostState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ConnectToHostState.class);
 
    /**
     * resetHelp joins these lines with newlines into the single help label; empty strings become
     * blank lines.
     */
    private static final String[] HELP = {
                "Select a host from the list of public",
                "hosts or enter a host and port for a",
                "custom/private server.",
                "",
                "Host: is an internet host name or",
                "         IP address.",
                "Port: is the base port for the Zenratia",
                "         server to which you are trying to",
                "         connect.",
                "         4234 is the default port."
            };
            
    /**
     * This is captured on every enable and used by update for centering. The state manager only
     * updates enabled states, so onEnable always sets it first.
     */
    private Vector2f guiSize;
            
    private Container window;
    private Label title;
    private Container helpWindow;
    private Label help;
    private TextField host;
    private Spinner<Double> port;
    
    /**
     * This list is shared with the ListBox, so any addition shows up in the list view; it is only
     * mutated from enqueued tasks on the application thread.
     */
    private VersionedList<HostInfo> hosts = new VersionedList<HostInfo>();
    private ListBox<HostInfo> hostList;
    /**
     * update() on this reference returns true once for each change in the list's selection.
     */
    private VersionedReference<Integer> selectionRef;
 
    public ConnectToHostState() {
        // The state starts disabled, so attaching it shows nothing until something enables it.
        setEnabled(false);
    }

    /**
     * Runs on a background thread from onEnable, so list changes are enqueued onto the application
     * thread rather than made here. If the list already holds entries, nothing is fetched, and a
     * fetch that finds the list filled by an earlier one adds nothing.
     */
    public void fetchServerList() {
        
        if( !hosts.isEmpty() ) {
            return;
        }
        
        // Try to fetch the remote public host list first, if we can't fetch
        // it then fall back to the default bundled version.
        String publicList = "https://www.hostregistry.example/registry/public-hosts.json";
        try {
            URL u = new URL(publicList);
            HostList list = HostList.load(u);
            log.info("loaded:" + list);
            getApplication().enqueue(()->{ if( hosts.isEmpty() ) hosts.addAll(list.getPublicHosts()); });
            // Returning here skips the bundled fallback once the remote list has loaded, even
            // though the enqueued addAll has not run yet.
            return;
        } catch( IOException e ) {
            log.error("Error loading:" + publicList, e);
        }
        
        try {
            // Load from the classpath/resource if we have it
            HostList list = HostList.load(getClass().getResource("/default-hosts.json"));
            log.info("loaded:" + list);
            getApplication().enqueue(()->{ if( hosts.isEmpty() ) hosts.addAll(list.getPublicHosts()); });
        } catch( IOException e ) {
            log.error("Error loading default host list.", e);
        } 
    }

    protected void connect() {
        // The spinner holds doubles, and intValue truncates them. The range model keeps whole
        // values from 1 to 65535, so 4234.0 becomes 4234.
        Double p = port.getValue();
        getState(NetworkState.class).connect(host.getText(), p.intValue(), (loginStatus)->{ connected(loginStatus); });
    }
        
    /**
     * A null or false login status leaves this state enabled, so the user can retry with other
     * values. A failed try enables the main menu again (NetworkState.stop()), so it is hidden here.
     */
    protected void connected( Boolean b ) {
        if( b == null || !b ) {
            return;
        }
        // Both this window and the main menu are hidden on success.
        setEnabled(false);
        getState(MainMenuState.class).setEnabled(false);
    }
    
    protected void cancel() {
        setEnabled(false);
        // Cancel returns the user to the main menu instead of leaving both hidden.
        getState(MainMenuState.class).setEnabled(true);
    }
    
    protected void setFields( HostInfo info ) {
        // With no selection (null), the fields fall back to the same defaults the window starts
        // with: localhost and 4234.
        if( info == null ) {
            host.setText("localhost");
            port.setValue(4234.0);
        } else {
            host.setText(info.getHost());
            port.setValue((double)info.getPort());
        }
    }
    
    protected void initialize( Application app ) {
        window = new Container(new ElementId("window"));
        title = window.addChild(new Label("Connect to Host", new ElementId("window.title")));
        Container properties = window.addChild(new Container());

        properties.addChild(new Label("Host:")); 
        host = properties.addChild(new TextField("localhost"), 1);
        host.setPreferredWidth(400);
        
        properties.addChild(new Label("Port:")); 
        // The minimum is 1, the maximum 65535 and the initial value 4234. The sequence below steps
        // through this model by 1.0.
        RangedValueModel range = new DefaultRangedValueModel(1, 65535, 4234);
        // "%.0f" drops the fraction, so 4234.0 displays as 4234.
        ValueRenderer<Double> renderer = ValueRenderers.formattedRenderer("%.0f", "error");
        port = properties.addChild(new Spinner<Double>(SequenceModels.rangedSequence(range, 1.0, 1.0), renderer), 1);
        // Typed port text is edited as a double with the same whole-number format.
        port.setValueEditor(ValueEditors.doubleEditor("%.0f"));
         
        window.addChild(new Label("Public Hosts:")); 
        // The ListBox is bound directly to hosts, so entries added later by the fetch appear
        // without rebuilding the window.
        hostList = window.addChild(new ListBox<HostInfo>(hosts));
        hostList.setCellRenderer(new DefaultValueRenderer<HostInfo>() {
                @Override                     
                public String valueToString(HostInfo info) {                         
                    // This guards against null cells, which render as the text "null" instead of
                    // throwing.
                    return info == null ? "null" : info.toDisplayString();                     
                }                 
            });
        selectionRef = hostList.getSelectionModel().createSelectionReference();
        
        Container buttons = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));

        buttons.addChild(new ActionButton(new CallMethodAction(this, "connect")));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "cancel")));                
        
        ElementId helpId = new ElementId("help");
        // The help panel is a separate container and not part of the modal popup. onEnable
        // attaches it straight to the popup GUI node, so it shows beside the window.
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
        
        // The fetch runs only while the list is empty. A later enable after a successful load
        // reuses the existing entries.
        if( hosts.isEmpty() ) {
            // Load them on a background thread
            new Thread(()->{
                fetchServerList();
            }).start();
        }
               
        GuiGlobals globals = GuiGlobals.getInstance();
        this.guiSize = globals.getPopupState().getGuiSize();
        globals.getPopupState().centerInGui(window); 
        globals.getPopupState().showModalPopup(window, new ColorRGBA(0,0,0,0.5f));
        // The help window is attached after the modal popup is shown.
        globals.getPopupState().getGuiNode().attachChild(helpWindow);
        globals.requestFocus(window);
    }
    
    @Override
    protected void onDisable() {
        // Both windows are detached so that re-enabling can show them again from scratch.
        window.removeFromParent();
        helpWindow.removeFromParent();
    }
    
    @Override
    public void update( float tpf ) {
    
        if( selectionRef.update() ) {
            setFields(hostList.getSelectedItem());
        }

        // Center the window and the help window side by side.
        Vector3f size = window.getSize();
        Vector3f helpSize = helpWindow.getSize();
        float width = helpSize.x + size.x;
        // The window's own translation vector is modified and set back, which keeps its current y
        // and z.
        Vector3f loc = window.getLocalTranslation();
        loc.x = guiSize.x * 0.5f - width * 0.5f;
        window.setLocalTranslation(loc);
        // Offsetting y by half the height difference lines up the vertical centers of the two
        // windows, for example a help panel 100 taller is raised by 50.
        helpWindow.setLocalTranslation(loc.x + size.x + 50, loc.y + (helpSize.y - size.y) * 0.5f, loc.z); 
    }

    protected void resetHelp() {
        
        String s = String.join("\n", HELP);
        help.setText(s);        
    }
}
