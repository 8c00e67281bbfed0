/*
 * Stand-in for com.simsilica.lemur.text.DocumentModelFilter (not the real library): a document
 * whose typed characters pass an input transform (null result: the character is dropped) and whose
 * text is read through an output transform. Null transforms change nothing.
 */
package com.simsilica.lemur.text;

import com.google.common.base.Function;

public class DocumentModelFilter extends DocumentModel {
    private final Function<Character, Character> inputTransform;
    private final Function<String, String> outputTransform;

    public DocumentModelFilter( Function<Character, Character> inputTransform, Function<String, String> outputTransform ) {
        this.inputTransform = inputTransform;
        this.outputTransform = outputTransform;
    }

    @Override
    public void insert( char c ) {
        Character result = inputTransform == null ? Character.valueOf(c) : inputTransform.apply(c);
        if( result != null ) {
            super.insert(result);
        }
    }

    @Override
    public String getText() {
        String s = super.getText();
        return outputTransform == null ? s : outputTransform.apply(s);
    }
}
