/*
 * Records a text field change as an undoable edit: doEdit sets the field to the new text and
 * undoEdit restores the previous text given at construction. Both texts are fixed when the edit is
 * created, so repeating either call gives the same result.
 */
package zenratia.client.ui.edit;

import com.simsilica.lemur.TextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextFieldEdit implements Edit {
    
    static Logger log = LoggerFactory.getLogger(TextFieldEdit.class);

    private String name;
    private TextField textField;
    private String value;
    private String previous;    
    
    public TextFieldEdit( String name, TextField textField, String value, String previous ) {
        this.name = name;
        this.textField = textField;
        this.value = value;
        this.previous = previous;
    }
    
    @Override
    public String toDisplay() {
        // name labels the field in the display, followed by "=" and the new text.
        return name + "=" + value;
    }
    
    @Override
    public void doEdit() {
        textField.setText(value);
    }
    
    @Override
    public void undoEdit() {
        textField.setText(previous);
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + toDisplay() + "]";
    } 
}
