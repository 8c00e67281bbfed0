/* Stand-in for com.simsilica.net.ChatSessionListener (not the real library): hears the players and messages of a chat. */
package com.simsilica.net;

import com.jme3.network.service.rmi.Asynchronous;

/**
 *  Told when a player joins or leaves the chat and of each message.  Calls
 *  arrive on a network thread.
 */
public interface ChatSessionListener {

    @Asynchronous
    public void playerJoined( int clientId, String playerName );

    @Asynchronous
    public void newMessage( int clientId, String playerName, String message );

    @Asynchronous
    public void playerLeft( int clientId, String playerName );
}
