/* Stand-in for com.simsilica.event.EventBus (not the real library): a global publish/subscribe hub. */
package com.simsilica.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Delivers published events to the listeners of their type, on the publishing
 *  thread.  A listener object receives an event through its method named as the
 *  event type, taking one argument of the event class.
 */
public class EventBus {

    static Logger log = LoggerFactory.getLogger(EventBus.class);

    private static final Map<EventType, List<Object>> listeners = new ConcurrentHashMap<>();

    public static void addListener( Object listener, EventType... types ) {
        for( EventType type : types ) {
            listeners.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(listener);
        }
    }

    public static void removeListener( Object listener, EventType... types ) {
        for( EventType type : types ) {
            List<Object> list = listeners.get(type);
            if( list != null ) {
                list.remove(listener);
            }
        }
    }

    public static <E> void publish( EventType<E> type, E event ) {
        List<Object> list = listeners.get(type);
        if( list == null ) {
            return;
        }
        for( Object l : list ) {
            Method m = findMethod(l.getClass(), type);
            if( m == null ) {
                log.warn("No method " + type.getName() + " on listener:" + l);
                continue;
            }
            try {
                m.invoke(l, event);
            } catch( IllegalAccessException | InvocationTargetException e ) {
                throw new RuntimeException("Error delivering " + type + " to:" + l, e);
            }
        }
    }

    private static Method findMethod( Class c, EventType type ) {
        for( ; c != null; c = c.getSuperclass() ) {
            for( Method m : c.getDeclaredMethods() ) {
                if( m.getName().equals(type.getName()) && m.getParameterCount() == 1
                    && m.getParameterTypes()[0].isAssignableFrom(type.getEventClass()) ) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        return null;
    }
}
