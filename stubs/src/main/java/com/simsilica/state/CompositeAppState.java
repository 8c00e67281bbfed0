/* Stand-in for com.simsilica.state.CompositeAppState (not the real library): an app state that attaches and detaches child states with itself. */
package com.simsilica.state;

import com.jme3.app.Application;
import com.jme3.app.state.AppState;
import com.jme3.app.state.AppStateManager;
import com.jme3.app.state.BaseAppState;
import com.jme3.util.SafeArrayList;

/**
 *  An app state with child states.  The children are attached to the
 *  state manager when this state is attached (or at once if it already is)
 *  and detached with it.  A child added with followDisable=true is also
 *  disabled whenever this state is disabled.
 */
public class CompositeAppState extends BaseAppState {

    private SafeArrayList<AppState> children = new SafeArrayList<>(AppState.class);
    private SafeArrayList<AppState> following = new SafeArrayList<>(AppState.class);
    private AppStateManager manager;

    public <T extends AppState> T addChild( T child ) {
        return addChild(child, false);
    }

    public <T extends AppState> T addChild( T child, boolean followDisable ) {
        children.add(child);
        if( followDisable ) {
            following.add(child);
        }
        if( manager != null ) {
            manager.attach(child);
        }
        return child;
    }

    public void removeChild( AppState child ) {
        children.remove(child);
        following.remove(child);
        if( manager != null ) {
            manager.detach(child);
        }
    }

    public void clearChildren() {
        for( AppState child : children.getArray() ) {
            removeChild(child);
        }
    }

    public <T extends AppState> T getChild( Class<T> type ) {
        for( AppState child : children.getArray() ) {
            if( type.isInstance(child) ) {
                return type.cast(child);
            }
        }
        return null;
    }

    @Override
    public void stateAttached( AppStateManager stateManager ) {
        super.stateAttached(stateManager);
        this.manager = stateManager;
        for( AppState child : children.getArray() ) {
            stateManager.attach(child);
        }
    }

    @Override
    public void stateDetached( AppStateManager stateManager ) {
        for( AppState child : children.getArray() ) {
            stateManager.detach(child);
        }
        this.manager = null;
        super.stateDetached(stateManager);
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
        for( AppState child : following.getArray() ) {
            child.setEnabled(false);
        }
    }
}
