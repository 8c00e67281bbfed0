/* Stand-in for the chat session of com.simsilica.net (not the real library): what a chat client calls on the server. */
package com.simsilica.net;

import java.util.List;

import com.jme3.network.service.rmi.Asynchronous;

/**
 *  The server's chat as one connection sees it.
 */
public interface ChatSession {

    @Asynchronous
    public void sendMessage( String message );

    public List<String> getPlayerNames();
}
