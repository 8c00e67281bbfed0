/* Stand-in for com.simsilica.event.EventType (not the real library): a named, typed event kind. */
package com.simsilica.event;

/**
 *  A kind of event.  Listeners registered for it are called through their
 *  method of the same name that takes the event.
 */
public class EventType<E> {

    private final String name;
    private final Class<E> eventClass;

    protected EventType( String name, Class<E> eventClass ) {
        this.name = name;
        this.eventClass = eventClass;
    }

    public static <E> EventType<E> create( String name, Class<E> eventClass ) {
        return new EventType<>(name, eventClass);
    }

    public String getName() {
        return name;
    }

    public Class<E> getEventClass() {
        return eventClass;
    }

    @Override
    public String toString() {
        return "EventType[" + name + "]";
    }
}
