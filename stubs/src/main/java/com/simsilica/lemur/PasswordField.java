/* Stand-in for com.simsilica.lemur.PasswordField (not the real library): a text field that shows '*' for each character. */
package com.simsilica.lemur;

import com.simsilica.lemur.style.ElementId;
import com.simsilica.lemur.text.DocumentModel;

public class PasswordField extends TextField {

    public PasswordField( String s ) {
        super(new DocumentModel(s), false, new ElementId(ELEMENT_ID), null);
        getTextEntryComponent().setMask('*');
        applyStyles();
    }
}
