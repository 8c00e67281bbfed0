/* Stand-in for com.simsilica.lemur.props.PropertyPanel (not the real library): edits an object's bean properties by name
 * with checkboxes and sliders. */
package com.simsilica.lemur.props;

import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Checkbox;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.DefaultRangedValueModel;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Slider;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 *  One row per property: a checkbox for a boolean, a name, slider and value
 *  for a number.  The property is read through its getter (getX or isX) and
 *  written through setX.  Edits go to the object; changes made elsewhere show
 *  in the panel.
 */
public class PropertyPanel extends Container {

    public static final String ELEMENT_ID = "properties";

    private List<Property> properties = new ArrayList<>();

    public PropertyPanel( String style ) {
        super(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Last, FillMode.Last), new ElementId(ELEMENT_ID), style);
    }

    /**
     *  The container of the rows, for callers that add rows of their own.
     */
    public Container getContainer() {
        return this;
    }

    public void addBooleanProperty( String name, Object bean, String property ) {
        Checkbox check = addChild(new Checkbox(name));
        properties.add(new Property(bean, property) {
            VersionedReference<Boolean> ref = check.getModel().createReference();
            {
                check.setChecked(Boolean.TRUE.equals(read()));
                ref.update();
            }
            void update() {
                if( ref.update() ) {
                    write(check.isChecked());
                } else if( !Objects.equals(read(), check.isChecked()) ) {
                    check.setChecked(Boolean.TRUE.equals(read()));
                    ref.update();
                }
            }
        });
    }

    public void addFloatProperty( String name, Object bean, String property, float min, float max, float step ) {
        addNumberProperty(name, bean, property, min, max, step);
    }

    public void addDoubleProperty( String name, Object bean, String property, double min, double max, double step ) {
        addNumberProperty(name, bean, property, min, max, step);
    }

    public void addIntProperty( String name, Object bean, String property, int min, int max, int step ) {
        addNumberProperty(name, bean, property, min, max, step);
    }

    protected void addNumberProperty( String name, Object bean, String property, double min, double max, double step ) {
        addChild(new Label(name + ":"));
        DefaultRangedValueModel model = new DefaultRangedValueModel(min, max, min);
        Slider slider = addChild(new Slider(model), 1);
        Label value = addChild(new Label(""), 2);
        String format = step >= 1 ? "%.0f" : step >= 0.1 ? "%.1f" : "%.3f";
        properties.add(new Property(bean, property) {
            VersionedReference<Double> ref = model.createReference();
            {
                show(((Number)read()).doubleValue());
            }
            void show( double v ) {
                model.setValue(v);
                ref.update();
                value.setText(String.format(format, v));
            }
            void update() {
                if( ref.update() ) {
                    double v = min + Math.round((model.getValue() - min) / step) * step;
                    write(v);
                    show(((Number)read()).doubleValue());
                } else if( ((Number)read()).doubleValue() != model.getValue() ) {
                    show(((Number)read()).doubleValue());
                }
            }
        });
    }

    @Override
    public void updateLogicalState( float tpf ) {
        super.updateLogicalState(tpf);
        for( Property p : properties ) {
            p.update();
        }
    }

    /**
     *  Reads and writes one property of an object by reflection.
     */
    private abstract static class Property {
        private Object bean;
        private Method getter;
        private Method setter;

        Property( Object bean, String name ) {
            this.bean = bean;
            String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            for( Method m : bean.getClass().getMethods() ) {
                if( m.getParameterCount() == 0 && (m.getName().equals("get" + cap) || m.getName().equals("is" + cap)) ) {
                    getter = m;
                } else if( m.getParameterCount() == 1 && m.getName().equals("set" + cap) ) {
                    setter = m;
                }
            }
            if( getter == null || setter == null ) {
                throw new IllegalArgumentException("No property '" + name + "' on:" + bean.getClass());
            }
        }

        Object read() {
            try {
                return getter.invoke(bean);
            } catch( ReflectiveOperationException e ) {
                throw new RuntimeException("Error reading " + getter, e);
            }
        }

        void write( Object value ) {
            Class<?> type = setter.getParameterTypes()[0];
            if( value instanceof Number ) {
                Number n = (Number)value;
                if( type == int.class || type == Integer.class ) {
                    value = (int)Math.round(n.doubleValue());
                } else if( type == float.class || type == Float.class ) {
                    value = n.floatValue();
                }
            }
            try {
                setter.invoke(bean, value);
            } catch( ReflectiveOperationException e ) {
                throw new RuntimeException("Error writing " + setter, e);
            }
        }

        abstract void update();
    }
}
