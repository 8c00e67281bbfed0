/*
 * Stand-in for com.simsilica.lemur.input.InputMapper (not the real library): maps keys (with held
 * modifier keys), mouse motion, wheel and buttons, joystick sticks and buttons to functions. A function's value is
 * the sum of its active mappings (a Negative mapping counts -1); state listeners hear when its sign
 * changes and analog listeners hear its value every frame it is non-zero. Groups are active until
 * deactivated. Events already consumed (by a focused text field or a GUI click) are ignored.
 */
package com.simsilica.lemur.input;

import com.jme3.input.InputManager;
import com.jme3.input.RawInputListener;
import com.jme3.input.event.JoyAxisEvent;
import com.jme3.input.event.JoyButtonEvent;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.input.event.MouseButtonEvent;
import com.jme3.input.event.MouseMotionEvent;
import com.jme3.input.event.TouchEvent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InputMapper implements RawInputListener {
    static Logger log = LoggerFactory.getLogger(InputMapper.class);

    private final Map<FunctionId, List<Mapping>> mappings = new LinkedHashMap<>();
    private final Map<FunctionId, InputState> states = new HashMap<>();
    private final Map<FunctionId, List<StateFunctionListener>> stateListeners = new HashMap<>();
    private final Map<FunctionId, List<AnalogFunctionListener>> analogListeners = new HashMap<>();
    private final Set<Integer> keysDown = new HashSet<>();
    private final Map<Integer, Set<Integer>> heldAtPress = new HashMap<>();
    private final Set<String> buttonsDown = new HashSet<>();
    private final Map<String, Double> axisValues = new HashMap<>();
    private final Set<String> inactiveGroups = new HashSet<>();

    public static class Mapping {
        private final FunctionId function;
        private final InputState bias;
        private final Object primary;
        private final Object[] modifiers;

        Mapping( FunctionId function, InputState bias, Object primary, Object[] modifiers ) {
            this.function = function;
            this.bias = bias;
            this.primary = primary;
            this.modifiers = modifiers;
        }

    }

    public InputMapper( InputManager inputManager ) {
        inputManager.addRawInputListener(this);
    }

    public Mapping map( FunctionId function, Object primary, Object... modifiers ) {
        return map(function, InputState.Positive, primary, modifiers);
    }

    public Mapping map( FunctionId function, InputState bias, Object primary, Object... modifiers ) {
        Mapping m = new Mapping(function, bias, primary, modifiers);
        mappings.computeIfAbsent(function, k -> new ArrayList<>()).add(m);
        return m;
    }

    public boolean hasMappings( FunctionId function ) {
        List<Mapping> list = mappings.get(function);
        return list != null && !list.isEmpty();
    }

    public void activateGroup( String group ) {
        inactiveGroups.remove(group);
        refresh(0);
    }

    public void deactivateGroup( String group ) {
        inactiveGroups.add(group);
        refresh(0);
    }

    public void addStateListener( StateFunctionListener l, FunctionId... functions ) {
        for( FunctionId f : functions ) {
            stateListeners.computeIfAbsent(f, k -> new CopyOnWriteArrayList<>()).add(l);
        }
    }

    public void removeStateListener( StateFunctionListener l, FunctionId... functions ) {
        for( FunctionId f : functions ) {
            List<StateFunctionListener> list = stateListeners.get(f);
            if( list != null ) {
                list.remove(l);
            }
        }
    }

    public void addAnalogListener( AnalogFunctionListener l, FunctionId... functions ) {
        for( FunctionId f : functions ) {
            analogListeners.computeIfAbsent(f, k -> new CopyOnWriteArrayList<>()).add(l);
        }
    }

    public void removeAnalogListener( AnalogFunctionListener l, FunctionId... functions ) {
        for( FunctionId f : functions ) {
            List<AnalogFunctionListener> list = analogListeners.get(f);
            if( list != null ) {
                list.remove(l);
            }
        }
    }

    /** Calls the named no-argument method of the target when the function turns positive. */
    public void addDelegate( FunctionId function, Object target, String methodName ) {
        addDelegate(function, target, methodName, false);
    }

    /** With passArgs the method takes the InputState and is called on every change. */
    public void addDelegate( FunctionId function, Object target, String methodName, boolean passArgs ) {
        addStateListener(new Delegate(target, methodName, passArgs), function);
    }

    public void removeDelegate( FunctionId function, Object target, String methodName ) {
        List<StateFunctionListener> list = stateListeners.get(function);
        if( list != null ) {
            list.removeIf(l -> l instanceof Delegate && ((Delegate)l).target == target
                                && ((Delegate)l).methodName.equals(methodName));
        }
    }

    private double rawValue( Mapping m ) {
        for( Object mod : m.modifiers ) {
            if( !keysDown.contains(mod) ) {
                return 0;
            }
        }
        // A mapping of the same input with more of its modifiers held (when a key was pressed) wins:
        // Ctrl+X is not also X, even when Ctrl is let go first.
        Set<Integer> held = heldAtPress.getOrDefault(m.primary, keysDown);
        for( List<Mapping> list : mappings.values() ) {
            for( Mapping o : list ) {
                if( o.primary.equals(m.primary) && o.modifiers.length > m.modifiers.length
                    && !inactiveGroups.contains(o.function.getGroup())
                    && Arrays.asList(o.modifiers).stream().allMatch(held::contains) ) {
                    return 0;
                }
            }
        }
        double v;
        if( m.primary instanceof Integer ) {
            v = keysDown.contains(m.primary) ? 1 : 0;
        } else if( m.primary instanceof Button ) {
            v = buttonsDown.contains(((Button)m.primary).getId()) ? 1 : 0;
        } else if( m.primary instanceof Axis ) {
            v = axisValues.getOrDefault(((Axis)m.primary).getId(), 0.0);
        } else {
            v = 0;
        }
        return m.bias == InputState.Negative ? -v : v;
    }

    private double value( FunctionId f ) {
        if( inactiveGroups.contains(f.getGroup()) ) {
            return 0;
        }
        double v = 0;
        for( Mapping m : mappings.get(f) ) {
            v += rawValue(m);
        }
        return v;
    }

    /** Tells state listeners about every function whose sign changed. */
    private void refresh( double tpf ) {
        for( FunctionId f : new ArrayList<>(mappings.keySet()) ) {
            double v = value(f);
            InputState state = v > 0 ? InputState.Positive : v < 0 ? InputState.Negative : InputState.Off;
            InputState last = states.getOrDefault(f, InputState.Off);
            if( state != last ) {
                states.put(f, state);
                List<StateFunctionListener> list = stateListeners.get(f);
                if( list != null ) {
                    for( StateFunctionListener l : list ) {
                        l.valueChanged(f, state, tpf);
                    }
                }
            }
        }
    }

    /** Sends the analog values of the frame, then lets the mouse wheel fall back to zero. */
    public void update( float tpf ) {
        for( FunctionId f : new ArrayList<>(mappings.keySet()) ) {
            double v = value(f);
            List<AnalogFunctionListener> list = analogListeners.get(f);
            if( v != 0 && list != null ) {
                for( AnalogFunctionListener l : list ) {
                    l.valueActive(f, v, tpf);
                }
            }
        }
        boolean mouse = axisValues.remove(Axis.MOUSE_WHEEL.getId()) != null;
        mouse |= axisValues.remove(Axis.MOUSE_X.getId()) != null;
        mouse |= axisValues.remove(Axis.MOUSE_Y.getId()) != null;
        if( mouse ) {
            refresh(tpf);
        }
    }

    @Override
    public void onKeyEvent( KeyInputEvent evt ) {
        if( evt.isRepeating() ) {
            return;
        }
        if( evt.isPressed() ) {
            if( evt.isConsumed() ) {
                return;
            }
            heldAtPress.put(evt.getKeyCode(), new HashSet<>(keysDown));
            keysDown.add(evt.getKeyCode());
        } else {
            keysDown.remove(evt.getKeyCode());
            heldAtPress.remove(evt.getKeyCode());
        }
        refresh(0);
    }

    @Override
    public void onMouseMotionEvent( MouseMotionEvent evt ) {
        if( evt.isConsumed() ) {
            return;
        }
        if( evt.getDeltaWheel() != 0 ) {
            axisValues.put(Axis.MOUSE_WHEEL.getId(), (double)Math.signum(evt.getDeltaWheel()));
        }
        // Mouse motion is summed over the frame, one unit per 1000 pixels.
        axisValues.merge(Axis.MOUSE_X.getId(), evt.getDX() / 1000.0, Double::sum);
        axisValues.merge(Axis.MOUSE_Y.getId(), evt.getDY() / 1000.0, Double::sum);
        refresh(0);
    }

    @Override
    public void onJoyAxisEvent( JoyAxisEvent evt ) {
        float v = evt.getValue();
        axisValues.put("joystick_" + evt.getAxis().getLogicalId(), Math.abs(v) < 0.1f ? 0.0 : (double)v);
        refresh(0);
    }

    @Override
    public void onJoyButtonEvent( JoyButtonEvent evt ) {
        String id = "joystick_" + evt.getButton().getLogicalId();
        if( evt.isPressed() ) {
            buttonsDown.add(id);
        } else {
            buttonsDown.remove(id);
        }
        refresh(0);
    }

    @Override
    public void beginInput() {
    }

    @Override
    public void endInput() {
    }

    @Override
    public void onMouseButtonEvent( MouseButtonEvent evt ) {
        String id = "mouse_" + evt.getButtonIndex();
        if( evt.isPressed() ) {
            if( evt.isConsumed() ) {
                return;
            }
            buttonsDown.add(id);
        } else {
            buttonsDown.remove(id);
        }
        refresh(0);
    }

    @Override
    public void onTouchEvent( TouchEvent evt ) {
    }

    private static class Delegate implements StateFunctionListener {
        final Object target;
        final String methodName;
        final boolean passArgs;
        private Method method;

        Delegate( Object target, String methodName, boolean passArgs ) {
            this.target = target;
            this.methodName = methodName;
            this.passArgs = passArgs;
        }

        private Method method() {
            if( method == null ) {
                for( Class<?> c = target.getClass(); c != null && method == null; c = c.getSuperclass() ) {
                    for( Method m : c.getDeclaredMethods() ) {
                        if( m.getName().equals(methodName) && m.getParameterCount() == (passArgs ? 1 : 0) ) {
                            m.setAccessible(true);
                            method = m;
                            break;
                        }
                    }
                }
                Objects.requireNonNull(method, "No method " + methodName + " on " + target);
            }
            return method;
        }

        @Override
        public void valueChanged( FunctionId func, InputState value, double tpf ) {
            if( target == null ) {
                log.warn("No target for delegate:" + methodName + " of " + func);
                return;
            }
            if( !passArgs && value != InputState.Positive ) {
                return;
            }
            try {
                if( passArgs ) {
                    method().invoke(target, value);
                } else {
                    method().invoke(target);
                }
            } catch( ReflectiveOperationException e ) {
                throw new RuntimeException("Error calling:" + methodName + " on " + target, e);
            }
        }
    }
}
