/* Stand-in for com.simsilica.mworld.view.ProgressState (not the real library): the world loader's progress state; it shows nothing
 * itself, the client's own zenratia.client.ProgressState draws the progress popups. */
package com.simsilica.mworld.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;

/**
 *  Placeholder state for world loading progress.
 */
public class ProgressState extends BaseAppState {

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
    }
}
