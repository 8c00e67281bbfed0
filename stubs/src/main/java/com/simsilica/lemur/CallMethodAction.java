/*
 * Stand-in for com.simsilica.lemur.CallMethodAction (not the real library): calls a method of an
 * object by name (with no arguments, or with the button). Built from a method name alone, its name
 * is the method name split into capitalised words: "singlePlayer" shows "Single Player".
 */
package com.simsilica.lemur;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CallMethodAction extends Action {
    private final Object target;
    private final String methodName;
    private Method method;

    public CallMethodAction( Object target, String methodName ) {
        this(nameOf(methodName), target, methodName);
    }

    public CallMethodAction( String name, Object target, String methodName ) {
        super(name);
        this.target = target;
        this.methodName = methodName;
    }

    static String nameOf( String methodName ) {
        StringBuilder sb = new StringBuilder();
        for( int i = 0; i < methodName.length(); i++ ) {
            char c = methodName.charAt(i);
            if( i == 0 ) {
                sb.append(Character.toUpperCase(c));
            } else {
                if( Character.isUpperCase(c) ) {
                    sb.append(' ');
                }
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private Method findMethod() {
        for( Class<?> c = target.getClass(); c != null; c = c.getSuperclass() ) {
            for( Method m : c.getDeclaredMethods() ) {
                if( m.getName().equals(methodName) && (m.getParameterCount() == 0
                        || (m.getParameterCount() == 1 && m.getParameterTypes()[0].isAssignableFrom(Button.class))) ) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        throw new IllegalArgumentException("Method not found:" + methodName + " on " + target.getClass());
    }

    @Override
    public void execute( Button source ) {
        if( method == null ) {
            method = findMethod();
        }
        try {
            if( method.getParameterCount() == 0 ) {
                method.invoke(target);
            } else {
                method.invoke(target, source);
            }
        } catch( IllegalAccessException e ) {
            throw new RuntimeException("Error calling:" + methodName, e);
        } catch( InvocationTargetException e ) {
            Throwable cause = e.getCause();
            if( cause instanceof RuntimeException ) {
                throw (RuntimeException)cause;
            }
            throw new RuntimeException("Error calling:" + methodName, cause);
        }
    }
}
