/* Stand-in for com.simsilica.lemur.input.Button (not the real library): a joystick button by its "joystick_" + logical id. */
package com.simsilica.lemur.input;

public class Button {
    public static final Button JOYSTICK_SELECT = new Button("joystick_6", "Select");
    public static final Button JOYSTICK_BUTTON8 = new Button("joystick_8", "Button 8");

    private final String id;
    private final String name;

    public Button( String id, String name ) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Button[" + id + "]";
    }
}
