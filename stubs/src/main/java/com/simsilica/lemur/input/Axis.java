/* Stand-in for com.simsilica.lemur.input.Axis (not the real library): an analog input (mouse motion and wheel, joystick stick). */
package com.simsilica.lemur.input;

public class Axis {
    public static final Axis MOUSE_X = new Axis("mouse_x", "Mouse Left/Right");
    public static final Axis MOUSE_Y = new Axis("mouse_y", "Mouse Up/Down");
    public static final Axis MOUSE_WHEEL = new Axis("mouse_wheel", "Mouse Wheel");
    public static final Axis JOYSTICK_LEFT_X = new Axis("joystick_x", "Left Thumb Stick Left/Right");
    public static final Axis JOYSTICK_LEFT_Y = new Axis("joystick_y", "Left Thumb Stick Up/Down");

    private final String id;
    private final String name;

    public Axis( String id, String name ) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "Axis[" + id + ", " + name + "]";
    }
}
