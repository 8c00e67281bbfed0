/*
 * Builds a modal popup for a character's name, race and gender, laid out as label and value rows
 * above two action buttons. editCharacter stores a completion callback, fills the name from the
 * given entity's Name component or clears it, then centers and shows the popup over a
 * half-transparent dark backdrop. The buttons call create or cancel by reflection, and both close
 * the popup. Only create runs the stored callback, which can then read the chosen values through
 * the getters.
 */
package zenratia.client.net;

import com.google.common.base.Predicates;
import com.jme3.math.ColorRGBA;
import com.simsilica.es.Entity;
import com.simsilica.es.Name;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.SequenceModels;
import com.simsilica.lemur.Spinner;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.lemur.text.DocumentModel;
import com.simsilica.lemur.text.DocumentModelFilter;
import com.simsilica.lemur.text.TextFilters;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Modal popup for editing a character's name, race and gender.
 */
public class CharacterEditor extends Container {

    static Logger log = LoggerFactory.getLogger(CharacterEditor.class);
 
    /**
     * The list order is the order the race and gender spinners step through; each spinner's value
     * is one of these strings.
     */
    private List<String> genderOptions = Arrays.asList("Male", "Female");
    private List<String> raceOptions = Arrays.asList("Human", "Goedwin");
    
    private TextField name;
    private Spinner<String> gender;
    private Spinner<String> race;
    private Runnable done;
    
    public CharacterEditor() {
        super(new ElementId("popup.window"));
        // Rows run along Y and columns along X. Each addChild(..., 1) below puts the field in
        // column 1 of the row its label just started.
        Container properties = addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Even, FillMode.Last))); 
                 
        // Typed characters other than letters, digits, space and the listed punctuation are
        // dropped before they reach the document.
        DocumentModel nameModel = new DocumentModelFilter(
                TextFilters.charFilter(Predicates.or(TextFilters.isLetterOrDigit(), 
                                                     TextFilters.isInChars(new char[]{' ', '_', '-', '.', '\'', ','}))),
                null);
               
        properties.addChild(new Label("Name:", new ElementId("property.label")));
        name = properties.addChild(new TextField(nameModel), 1);
 
        properties.addChild(new Label("Race:", new ElementId("property.label")));
        race = properties.addChild(new Spinner<String>(SequenceModels.listSequence(raceOptions)), 1);

        properties.addChild(new Label("Gender:", new ElementId("property.label")));
        gender = properties.addChild(new Spinner<String>(SequenceModels.listSequence(genderOptions)), 1);
                 
        Container buttons = addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y))); 
 
        // CallMethodAction invokes the named method reflectively, so renaming create or cancel
        // breaks these buttons.
        buttons.addChild(new ActionButton(new CallMethodAction(this, "create")));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "cancel")));               
    }
    
    public String getName() {
        return name.getText();
    }

    public String getRace() {
        return race.getValue();
    }
    
    public String getGender() {
        return gender.getValue();
    }

    /**
     * Each call replaces the previous callback. The spinners are not reset, so race and gender
     * keep whatever was last picked.
     */
    public void editCharacter( Entity e, Runnable done ) {
        this.done = done;
        if( e == null ) {
            name.setText("");
        } else {
            // A non-null entity must carry a Name component, since its getName is called without a
            // check.
            name.setText(e.get(Name.class).getName());
        }
        // The popup is centered before it is shown, so it opens in the middle of the GUI.
        GuiGlobals.getInstance().getPopupState().centerInGui(this); 
        GuiGlobals.getInstance().getPopupState().showModalPopup(this, new ColorRGBA(0,0,0,0.5f));
    }
    
    protected void create() {
        // The popup closes before the callback runs, so the callback sees the editor already
        // dismissed; the field values stay readable.
        GuiGlobals.getInstance().getPopupState().closePopup(this);
        if( done != null ) {
            done.run();
        }
    }
    
    /**
     * The stored callback is not run here; the next editCharacter call replaces it.
     */
    protected void cancel() {
        GuiGlobals.getInstance().getPopupState().closePopup(this);
    }
}
