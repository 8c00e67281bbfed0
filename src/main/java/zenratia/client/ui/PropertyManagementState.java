/*
 * Shows a player-menu dialog that lists the player's property entities and shows details and a
 * place or retrieve action for the selected one. `initialize` registers the state as the
 * "Property" submenu, builds the window and creates a `PropertyInfoContainer`, which feeds
 * `propertyModel`, the list behind the `ListBox`. Each frame, `update` pulls entity changes into
 * that list, follows the list selection, refreshes the details when the watched entity changes and
 * copies the checkbox into `ClaimViewState`. `onEnable` starts the container and attaches the
 * window, while `onDisable` stops it and clears the model and selection, so each enable rebuilds
 * the list from the entity data. Place and retrieve requests go out through the game session's
 * `runAction`.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.es.WatchedEntity;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Checkbox;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.EmptyAction;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;

import java.util.Objects;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.PerspectiveGuiState;
import zenratia.client.view.AvatarState;
import zenratia.client.view.ClaimViewState;
import zenratia.es.ClaimArea;
import zenratia.es.ClaimType;
import zenratia.es.OwnedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Manages the menu state for the particular player's
 *  property management.
 *
 *  <p>It is a single dialog with a list of properties and the
 *  ability to preform actions on those properties.</p>
 */
public class PropertyManagementState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(PropertyManagementState.class);

    private GameSessionState sessionState;
    private EntityData ed;

    private Container window;
    private Checkbox showClaims;
    /**
     * Tracks the checkbox model, so `update` pushes a value to `ClaimViewState` only after the
     * checkbox changes.
     */
    private VersionedReference<Boolean> visEnabled;

    private PropertyInfoContainer properties;

    /**
     * Shared by the container, which adds and removes entries, and the `ListBox`, which displays
     * them.
     */
    private VersionedList<PropertyInfo> propertyModel = new VersionedList<PropertyInfo>();
    private ListBox<PropertyInfo> propertyList;
    /**
     * Polled in `update` to detect a new list selection.
     */
    private VersionedReference<Integer> selectionRef;
    private PropertyInfo selectedProperty;
    /**
     * Live view of the selected entity's `Name`, `ClaimArea` and `ClaimType`, replaced on every
     * selection change.
     */
    private WatchedEntity watchedProperty;

    private Label propertyName;
    private Label areaLabel;
    private Label sizeLabel;
    private Label localMap;
    private Container actions;

    private HelpPopup help;

    public PropertyManagementState() {
        // Starts disabled, so the window is attached only when something enables the state.
        setEnabled(false);
    }

    /**
     *  Convenience that shows a property error using
     *  the GuiState.
     */
    protected void showError( String error ) {
        GuiState gui = getState(GuiState.class);
        gui.showError("Property Error", error);
    }

    protected void initialize( Application app ) {

        // The `true` flag makes a missing `GameSessionState` an error instead of returning null.
        sessionState = getState(GameSessionState.class, true);
        ed = sessionState.getEntityData();

        PlayerMenuState menus = getState(PlayerMenuState.class, true);
        menus.addSubmenu("Property", this);

        window = new Container(new ElementId("window"));
        window.addChild(new Label("Property Management", new ElementId("window.title")));
        Container centered = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        Container col = centered.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Last, FillMode.Even)));
        showClaims = col.addChild(new Checkbox("Show property areas"));
        visEnabled = showClaims.getModel().createReference();
        col.addChild(new Label("Your properties:"));
        // Each row shows `PropertyInfo.toString()`, which is the cached property name.
        propertyList = (ListBox<PropertyInfo>)col.addChild(new ListBox(propertyModel));
        selectionRef = propertyList.getSelectionModel().createSelectionReference();
        col.addChild(new Label(""));

        centered.addChild(new Panel(new ElementId("spacer")));

        col = centered.addChild(new Container());
        col.addChild(new Label("Property Details:", new ElementId("column.title.label")));
        Container props = col.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Even, FillMode.Last)));
        props.addChild(new Label("Name:", new ElementId("info.name.label")));
        // Index 1 puts the value label in the second column of the same row as its name label.
        propertyName = props.addChild(new Label("Unknown", new ElementId("info.value.label")), 1);
        props.addChild(new Label("Area:", new ElementId("info.name.label")));
        areaLabel = props.addChild(new Label("Unknown", new ElementId("info.value.label")), 1);
        props.addChild(new Label("Size:", new ElementId("info.name.label")));
        sizeLabel = props.addChild(new Label("Unknown", new ElementId("info.value.label")), 1);
        localMap = col.addChild(new Label("", new ElementId("map.label")));
        // Fixes the map area at 384 by 384, whatever text it holds.
        localMap.setPreferredSize(new Vector3f(384, 384, 1));
        actions = col.addChild(new Container());
        // Nothing is selected yet, so this fills the labels with their empty, "No property
        // selected" state.
        updateDetails();

        help = new HelpPopup(window, (loc)->loc, "Property");
        help.setText("Property claims allow players to protect areas",
                     "of the world that only they can edit.",
                     "",
                     "Check 'Show property areas' to toggle on",
                     "property visualization. This view will show",
                     "the color-coded claimed areas of the world.",
                     "  Red = Cannot edit",
                     "  Blue = Can edit",
                     "",
                     "Select a property to view its details",
                     "and manage it.",
                     "",
                     "Click 'Place Property' to equip the",
                     "property marker for placement in the world.",
                     "",
                     "If the property is already placed in the",
                     "world then clicking 'Retrieve Property'",
                     "will remove it and get it ready for placing",
                     "somewhere else.");

        // Built last because it needs the avatar id; it does not deliver entities until `start()`
        // is called in `onEnable`.
        this.properties = new PropertyInfoContainer(getState(AvatarState.class).getAvatarId(), ed);
    }

    protected void cleanup( Application app ) {
    }

    protected void onEnable() {
        // Make sure the dialog is positioned
        updateDialogPosition();

        GuiState gui = getState(GuiState.class, true);
        gui.getGuiRoot().attachChild(window);

        // Make sure the checkbox is showing the correct value
        showClaims.setChecked(getState(ClaimViewState.class).isEnabled());

        help.attach();

        // From here on, `properties.update()` calls `addObject` for each matching entity, which
        // fills the list.
        properties.start();
    }

    public void update( float tpf ) {
        // Applies pending entity changes through `addObject`, `updateObject` and `removeObject`,
        // which edit `propertyModel` directly.
        properties.update();

        if( selectionRef.update() ) {
            setSelectedProperty( propertyList.getSelectedItem() );
        }
        // `applyChanges` is true only when a watched component of the selected entity changed,
        // such as `ClaimArea` appearing after placement.
        if( watchedProperty != null && watchedProperty.applyChanges() ) {
            updateDetails();
        }

        // Repositioned every frame, because the window's size and the GUI size can both change.
        updateDialogPosition();

        if( visEnabled.update() ) {
            getState(ClaimViewState.class).setEnabled(visEnabled.get());
        }
    }

    protected void onDisable() {
        help.detach();

        window.removeFromParent();

        properties.stop();
        // Clearing here keeps entries from being added twice when the container starts again;
        // `setSelectedProperty(null)` also blanks the details.
        propertyModel.clear();
        setSelectedProperty(null);
        propertyList.getSelectionModel().clear();
    }

    protected void updateDialogPosition() {

        Vector2f screen = getState(PerspectiveGuiState.class, true).getGuiSize();

        // Put the startup window in a 'suggested' position
        Vector3f pref = window.getSize();
        // The window's top edge is at least halfway up the screen, or higher if needed, so the
        // whole window plus a 5% bottom margin fits. With a 720-high screen, a 200-high window
        // gives max(360, 236) = 360, and a 500-high window gives max(360, 536) = 536.
        float y = Math.max( screen.y * 0.5f, pref.y + screen.y * 0.05f );
        window.setLocalTranslation(screen.x * 0.05f, y, 10);
    }

    protected void setSelectedProperty( PropertyInfo info ) {
        // Reselecting the same item, or null after null, keeps the current watch and skips the
        // refresh.
        if( Objects.equals(selectedProperty, info) ) {
            return;
        }

        selectedProperty = info;
        // Releases the previous watch before replacing it, so only one entity is watched at a
        // time.
        if( watchedProperty != null ) {
            watchedProperty.release();
        }
        if( info != null ) {
            watchedProperty = ed.watchEntity(info.entity.getId(),
                                             Name.class, ClaimArea.class, ClaimType.class );
        }
        updateDetails();
    }

    protected void updateDetails() {
        log.info("updateDetails()");
        // Cleared on every refresh, so the container only ever holds the single button for the
        // current state.
        actions.clearChildren();
        if( selectedProperty == null ) {
            areaLabel.setText("");
            sizeLabel.setText("");
            propertyName.setText("");
            localMap.setText("< No property selected. >");
            return;
        }

        propertyName.setText(selectedProperty.name);

        ClaimType type = watchedProperty.get(ClaimType.class);
        String max = type == null ? "Unknown" : String.valueOf(type.getMaxArea());
        ClaimArea area = watchedProperty == null ? null : watchedProperty.get(ClaimArea.class);
        // A missing `ClaimArea` means the property is not placed, so the place button is offered;
        // otherwise the retrieve button is.
        if( area == null ) {
            areaLabel.setText("?/" + max + " sq. meters");
            sizeLabel.setText("Unknown");
            localMap.setText("< Property not placed. >");
            actions.addChild(new ActionButton(new CallMethodAction(this, "placeProperty")));
        } else {
            areaLabel.setText(area.getArea() + "/" + max + " sq. meters");
            sizeLabel.setText(area.getSizeX() + " x " + area.getSizeZ() + " sq. meters");
            localMap.setText("< Map feature not yet implemented >");
            actions.addChild(new ActionButton(new CallMethodAction(this, "retrieveProperty")));
        }
    }

    protected void placeProperty() {

        // Reads the list's selection and the current `ClaimArea` from `EntityData` at click time
        // rather than the cached fields.
        PropertyInfo info = propertyList.getSelectedItem();
        if( info == null ) {
            showError("No property selected.");
            return;
        }
        ClaimArea area = ed.getComponent(info.entity.getId(), ClaimArea.class);
        if( area != null ) {
            showError("Property already placed.");
            return;
        }

        // The entity action itself runs through the game session; this side only prepares the view
        // and closes the menu.
        sessionState.getGameSession().runAction(info.entity.getId(), "prepareToPlace");

        // Make sure the claim view state is enabled, which
        // should already be the case.
        getState(ClaimViewState.class).setEnabled(true);

        // Close the player menu
        getState(GameSessionState.class).closePlayerMenu();
    }

    protected void retrieveProperty() {

        PropertyInfo info = propertyList.getSelectedItem();
        if( info == null ) {
            showError("No property selected.");
            return;
        }

        OptionPanelState optionPanel = getState(OptionPanelState.class);
        // Only "Yes" leads to `doRetrieveProperty`; "No" and "Cancel" just dismiss the dialog.
        optionPanel.show("Retrieve Property?",
                         "Really remove property:\"" + info.name + "\"\nfrom the world?",
                         new CallMethodAction("Yes", this, "doRetrieveProperty"),
                         new EmptyAction("No"),
                         new EmptyAction("Cancel"));
    }

    protected void doRetrieveProperty() {

        // Checks again because the selection or placement may have changed while the confirmation
        // was open.
        PropertyInfo info = propertyList.getSelectedItem();
        if( info == null ) {
            showError("No property selected.");
            return;
        }
        ClaimArea area = ed.getComponent(info.entity.getId(), ClaimArea.class);
        if( area == null ) {
            showError("Property is not placed.");
            return;
        }

        sessionState.getGameSession().runAction(info.entity.getId(), "retrieve");
    }

    /**
     * Wraps one property entity; `name` is only set by `update()`, which the container calls
     * before the item enters the list.
     */
    private class PropertyInfo {
        private Entity entity;
        private String name;

        public PropertyInfo( Entity entity ) {
            this.entity = entity;
        }

        public void update() {
            Name n = entity.get(Name.class);
            // Falls back to "Unknown" when the entity has no `Name` component.
            this.name = n == null ? "Unknown" : n.getName();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     *  Maintains the PropertInfos from the controlling player.
     */
    private class PropertyInfoContainer extends EntityContainer<PropertyInfo> {
        public PropertyInfoContainer( EntityId player, EntityData ed ) {
            super(ed, OwnedBy.class, ClaimType.class, Name.class);

            // Limits the set to entities whose `OwnedBy.owner` field equals the player's avatar
            // id.
            ComponentFilter<OwnedBy> filter = Filters.fieldEquals(OwnedBy.class, "owner", player);
            setFilter(filter);
        }

        @Override
        protected PropertyInfo addObject( Entity e ) {
            PropertyInfo object = new PropertyInfo(e);
            // Fills in the name before the item is added to the list, so it never shows a null
            // label.
            updateObject(object, e);
            propertyModel.add(object);
            return object;
        }

        @Override
        protected void updateObject( PropertyInfo object, Entity e ) {
            object.update();
        }

        @Override
        protected void removeObject( PropertyInfo object, Entity e ) {
            propertyModel.remove(object);
        }
    }
}
