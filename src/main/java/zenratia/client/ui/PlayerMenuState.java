/*
 * Shows a window listing one button per registered submenu; pressing a button enables that
 * submenu's state and disables the previously selected one, then recolors the buttons to mark the
 * selection. initialize attaches the menu's substates as children, and the map state registers
 * itself here during its own initialize; a submenu registered before the window exists is only
 * recorded and gets its button once initialize builds the menu. Enabling and disabling this state
 * also shows or hides the window and the selected substate, while the selection itself is kept.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.AppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.state.CompositeAppState;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import zenratia.client.GuiState;
import zenratia.client.ui.bp.BlueprintEditorState;
import zenratia.client.ui.bp.BlueprintSelectorState;
import zenratia.client.ui.character.CharacterMenuState;
import zenratia.client.ui.clothing.ClothingEditorState;
import zenratia.client.ui.clothing.ClothingSelectorState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  State that displays categories/submenus and has the states
 *  for the selected menu enabled.
 *
 */
public class PlayerMenuState extends CompositeAppState {

    static Logger log = LoggerFactory.getLogger(PlayerMenuState.class);
 
    // Yes, a window
    private Container window;
    private Container menu;
    /**
     * unselectedColor is replaced in initialize with a default Button's color; the red here is
     * only the value before that.
     */
    private ColorRGBA selectedColor = new ColorRGBA(1, 1, 0, 1);
    private ColorRGBA unselectedColor = new ColorRGBA(1, 0, 0, 1);
    
    /**
     * LinkedHashMap keeps buttons in registration order; registering an existing name replaces its
     * entry.
     */
    private Map<String, Submenu> submenus = new LinkedHashMap<String, Submenu>();    
    private Map<Submenu, ActionButton> buttonIndex = new HashMap<Submenu, ActionButton>();    
    private AppState selectedState;
    
    private MapMarkerState mapMarkers;
    
    public PlayerMenuState() {
        // No exposed states yet
        super();
                 
        // Start disabled
        setEnabled(false);
    }
    
    /**
     * The returned Action selects the state when executed, so callers can trigger the same
     * selection as the button.
     */
    public Action addSubmenu( String name, AppState state ) {
        Submenu menu = new Submenu(name, state);
        submenus.put(name, menu);
 
        updateSubmenus();
            
        return menu; 
    }
    
    protected void updateSubmenus() {
        if( menu == null ) {
            return;
        }
        
        // Else we rebuild everything
        menu.clearChildren();
        
        for( Submenu sub : submenus.values() ) {
            ActionButton button = new ActionButton(sub);
            menu.addChild(button);
            buttonIndex.put(sub, button);
        }
    }
    
    /**
     * Selecting the current state does nothing; passing null deselects and disables the current
     * state.
     */
    protected void setSelectedState( AppState state ) {
    
        if( selectedState == state ) {
            return;
        }
    
        if( selectedState != null ) {
            selectedState.setEnabled(false);
        }
        
        selectedState = state;
        if( selectedState != null ) {
            selectedState.setEnabled(true);
        }
        
        updateSelectedColor();
    }
    
    protected void updateSelectedColor() {
        for( Map.Entry<Submenu, ActionButton> e : buttonIndex.entrySet() ) {
            if( e.getKey().state == selectedState ) {
                e.getValue().setColor(selectedColor);
            } else {
                e.getValue().setColor(unselectedColor);
            }
        }
    }
    
    public void toggleEnabled() {
        setEnabled(!isEnabled());
    }
    
    @Override
    protected void initialize( Application app ) {
 
        // Builds out the substates
        addChild(new CharacterMenuState(), true);
        addChild(new MapViewState(), true);
        addChild(new BlueprintSelectorState(), true);
        addChild(new BlueprintEditorState(), true);
        addChild(new ClothingSelectorState(), true);
        addChild(new ClothingEditorState(), true);
        addChild(new PropertyManagementState(), true);
    
        mapMarkers = new MapMarkerState();
        getStateManager().attach(mapMarkers);
 
        // Someday we'll figure out how colors work and pretty up the garish red.
        this.unselectedColor = new Button("Test").getColor();
    
        // Build our little panel
        this.window = new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Last, FillMode.Even), 
                                        new ElementId("window"));
        window.addChild(new Label("Player Menu", new ElementId("window.title")));
            
        // The button list container; it is non-null from here on, so updateSubmenus starts
        // building buttons.
        menu = window.addChild(new Container());
        
        updateSubmenus();
    }
    
    @Override
    protected void cleanup( Application app ) {
        // Detached here because it was attached to the state manager directly, not as a child of
        // this composite.
        getStateManager().detach(mapMarkers);
    }
 
    @Override 
    protected void onEnable() {
        super.onEnable();
        
        float y = getState(GuiState.class).getGuiSize().y;
        // GUI y grows upward, so this places the window 50 units from the left and 50 units below
        // the top.
        window.setLocalTranslation(50, y - 50, 0);
        getState(GuiState.class).getGuiRoot().attachChild(window);
        
        // Restores the substate that was selected before the menu was last hidden.
        if( selectedState != null ) {
            selectedState.setEnabled(true);
        }
    }
    
    @Override 
    public void update( float tpf ) {
    }
    
    @Override 
    protected void onDisable() {
        super.onDisable();
        
        if( selectedState != null ) {
            selectedState.setEnabled(false);
        }
        
        window.removeFromParent();
    }
 
    /**
     * One menu entry: the name is the button text and executing it selects the paired state.
     */
    private class Submenu extends Action {
    
        private AppState state;    
    
        public Submenu( String name, AppState state ) {
            super(name);
            this.state = state;
        } 
        
        @Override
        public void execute( Button source ) {
            setSelectedState(state);
        }
    }     
}
