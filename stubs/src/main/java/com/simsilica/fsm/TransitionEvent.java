/* Stand-in for com.simsilica.fsm.TransitionEvent (not the real library): one state machine transition. */
package com.simsilica.fsm;

/**
 *  A transition: the state left (null at start), the state entered (null when the
 *  machine ends), the trigger and the payload given with it.
 */
public class TransitionEvent<S> {

    private final StateMachine<S, ?> machine;
    private final S from;
    private final S to;
    private final Object trigger;
    private final Object payload;

    public TransitionEvent( StateMachine<S, ?> machine, S from, S to, Object trigger, Object payload ) {
        this.machine = machine;
        this.from = from;
        this.to = to;
        this.trigger = trigger;
        this.payload = payload;
    }

    public StateMachine<S, ?> getStateMachine() {
        return machine;
    }

    public S getFrom() {
        return from;
    }

    public S getTo() {
        return to;
    }

    public Object getTrigger() {
        return trigger;
    }

    public Object getPayload() {
        return payload;
    }

    public <P> P getPayload( Class<P> type ) {
        return type.cast(payload);
    }

    @Override
    public String toString() {
        return "TransitionEvent[" + from + " -" + trigger + "-> " + to + ", payload=" + payload + "]";
    }
}
