/* Stand-in for com.simsilica.lemur.text.DocumentModel (not the real library): editable text with a caret. */
package com.simsilica.lemur.text;

/**
 * Unlike the library's DocumentModel, which tracks a version and gives out versioned references,
 * this stub keeps only the text and caret, so a view must compare getText() itself to notice an
 * edit.
 */
public class DocumentModel {
    private final StringBuilder text = new StringBuilder();
    private int carat;

    public DocumentModel() {
    }

    public DocumentModel( String text ) {
        setText(text);
    }

    public void setText( String s ) {
        text.setLength(0);
        carat = 0;
        if( s != null ) {
            for( char c : s.toCharArray() ) {
                insert(c);
            }
        }
    }

    public String getText() {
        return text.toString();
    }

    public int getCarat() {
        return carat;
    }

    public void insert( char c ) {
        text.insert(carat++, c);
    }

    public void backspace() {
        if( carat > 0 ) {
            text.deleteCharAt(--carat);
        }
    }

    public void delete() {
        if( carat < text.length() ) {
            text.deleteCharAt(carat);
        }
    }

    public void left() {
        carat = Math.max(0, carat - 1);
    }

    public void right() {
        carat = Math.min(text.length(), carat + 1);
    }

    public void home() {
        carat = text.lastIndexOf("\n", carat - 1) + 1;
    }

    public void end() {
        int i = text.indexOf("\n", carat);
        carat = i < 0 ? text.length() : i;
    }
}
