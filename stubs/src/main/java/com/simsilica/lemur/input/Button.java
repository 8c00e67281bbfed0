/* Stand-in for com.simsilica.lemur.input.Button (not the real library): a mouse button ("mouse_" + index) or joystick button ("joystick_" + logical id). */
package com.simsilica.lemur.input;

public class Button {
    public static final Button MOUSE_BUTTON1 = new Button("mouse_0", "Left Mouse Button");
    public static final Button MOUSE_BUTTON2 = new Button("mouse_1", "Right Mouse Button");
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

    @Override
    public String toString() {
        return "Button[" + id + ", " + name + "]";
    }
}
