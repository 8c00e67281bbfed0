/* Stand-in for com.simsilica.fsm.StateMachine (not the real library): a small finite state machine. */
package com.simsilica.fsm;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  States of type S moved between by triggers of type T.  Each state knows the
 *  triggers that lead out of it and the triggers that end the machine; default
 *  terminations end it from any state.  Listeners hear entering and leaving a
 *  state and any transition matching a from/to/trigger/payload type filter
 *  (null matches all).  Triggers may come from any thread; one fired while
 *  another is being handled is handled right after it.
 */
public class StateMachine<S, T> {

    static Logger log = LoggerFactory.getLogger(StateMachine.class);

    private final Map<S, State> states = new LinkedHashMap<>();
    private final Set<T> defaultTerminations = new HashSet<>();
    private final List<Filtered> listeners = new CopyOnWriteArrayList<>();
    private final List<Runnable> stopListeners = new CopyOnWriteArrayList<>();
    private S start;
    private S current;
    private volatile boolean running;
    private final ArrayDeque<Object[]> pending = new ArrayDeque<>();
    private boolean processing;

    public StateMachine() {
    }

    public void addDefaultTermination( T trigger ) {
        defaultTerminations.add(trigger);
    }

    public State setStart( S state ) {
        this.start = state;
        return getState(state);
    }

    public synchronized State getState( S state ) {
        return states.computeIfAbsent(state, State::new);
    }

    public void addTransitionListener( S from, S to, T trigger, Class payloadType, TransitionListener<S> l ) {
        listeners.add(new Filtered(from, to, trigger, payloadType, l));
    }

    public void onStop( Runnable r ) {
        stopListeners.add(r);
    }

    public boolean isRunning() {
        return running;
    }

    public S getCurrent() {
        return current;
    }

    /**
     *  Enters the start state with the payload.
     */
    public void start( Object payload ) {
        if( start == null ) {
            throw new IllegalStateException("No start state");
        }
        enqueue(new Object[] { Boolean.TRUE, null, payload });
    }

    public void trigger( T trigger ) {
        trigger(trigger, null);
    }

    public void trigger( T trigger, Object payload ) {
        enqueue(new Object[] { Boolean.FALSE, trigger, payload });
    }

    @SuppressWarnings("unchecked")
    private void enqueue( Object[] item ) {
        synchronized( pending ) {
            pending.add(item);
            if( processing ) {
                return;
            }
            processing = true;
        }
        while( true ) {
            Object[] next;
            synchronized( pending ) {
                next = pending.poll();
                if( next == null ) {
                    processing = false;
                    return;
                }
            }
            try {
                if( next[0] == Boolean.TRUE ) {
                    doStart(next[2]);
                } else {
                    doTrigger((T)next[1], next[2]);
                }
            } catch( RuntimeException e ) {
                synchronized( pending ) {
                    pending.clear();
                    processing = false;
                }
                throw e;
            }
        }
    }

    private void doStart( Object payload ) {
        log.info("start(" + payload + ")");
        running = true;
        current = start;
        TransitionEvent<S> event = new TransitionEvent<>(this, null, start, null, payload);
        fire(event);
        getState(start).fireEnter(event);
    }

    private void doTrigger( T trigger, Object payload ) {
        if( !running ) {
            log.warn("Trigger:" + trigger + " while not running, ignored");
            return;
        }
        State from = getState(current);
        S to;
        boolean end;
        if( from.transitions.containsKey(trigger) ) {
            to = from.transitions.get(trigger);
            end = false;
        } else if( from.terminations.contains(trigger) || defaultTerminations.contains(trigger) ) {
            to = null;
            end = true;
        } else {
            log.warn("No transition for:" + trigger + " from:" + current + ", ignored");
            return;
        }
        log.info("transition " + current + " -" + trigger + "-> " + (end ? "END" : to));
        TransitionEvent<S> event = new TransitionEvent<>(this, current, to, trigger, payload);
        from.fireExit(event);
        fire(event);
        if( end ) {
            running = false;
            current = null;
            for( Runnable r : stopListeners ) {
                r.run();
            }
        } else {
            current = to;
            getState(to).fireEnter(event);
        }
    }

    private void fire( TransitionEvent<S> event ) {
        for( Filtered f : listeners ) {
            if( f.matches(event) ) {
                f.listener.transition(event);
            }
        }
    }

    /**
     *  One state: its transitions, terminations and enter/exit listeners.
     */
    public class State {
        private final S id;
        private final Map<T, S> transitions = new HashMap<>();
        private final Set<T> terminations = new HashSet<>();
        private final List<TransitionListener<S>> enter = new CopyOnWriteArrayList<>();
        private final List<TransitionListener<S>> exit = new CopyOnWriteArrayList<>();

        private State( S id ) {
            this.id = id;
        }

        public S getId() {
            return id;
        }

        public State addTransition( T trigger, S to ) {
            transitions.put(trigger, to);
            getState(to);
            return this;
        }

        public State addTermination( T trigger ) {
            terminations.add(trigger);
            return this;
        }

        public State onEnter( TransitionListener<S> l ) {
            enter.add(l);
            return this;
        }

        public State onEnter( Runnable r ) {
            return onEnter(e -> r.run());
        }

        public State onExit( TransitionListener<S> l ) {
            exit.add(l);
            return this;
        }

        public State onExit( Runnable r ) {
            return onExit(e -> r.run());
        }

        private void fireEnter( TransitionEvent<S> event ) {
            for( TransitionListener<S> l : enter ) {
                l.transition(event);
            }
        }

        private void fireExit( TransitionEvent<S> event ) {
            for( TransitionListener<S> l : exit ) {
                l.transition(event);
            }
        }
    }

    private class Filtered {
        final S from;
        final S to;
        final T trigger;
        final Class payloadType;
        final TransitionListener<S> listener;

        Filtered( S from, S to, T trigger, Class payloadType, TransitionListener<S> listener ) {
            this.from = from;
            this.to = to;
            this.trigger = trigger;
            this.payloadType = payloadType;
            this.listener = listener;
        }

        boolean matches( TransitionEvent<S> e ) {
            return (from == null || from.equals(e.getFrom()))
                && (to == null || to.equals(e.getTo()))
                && (trigger == null || trigger.equals(e.getTrigger()))
                && (payloadType == null || payloadType.isInstance(e.getPayload()));
        }
    }
}
