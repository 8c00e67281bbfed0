/* Stand-in for com.simsilica.fsm.TransitionListener (not the real library): told of a state machine transition. */
package com.simsilica.fsm;

/**
 *  Called when a state machine moves from one state to another.
 */
public interface TransitionListener<S> {

    public void transition( TransitionEvent<S> event );
}
