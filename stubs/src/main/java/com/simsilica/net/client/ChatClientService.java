/* Stand-in for com.simsilica.net.client.ChatClientService (not the real library): the client side of the chat. */
package com.simsilica.net.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;
import com.simsilica.net.ChatSession;
import com.simsilica.net.ChatSessionListener;

/**
 *  Sends chat messages to the server and hands the server's chat calls to
 *  the listeners added here.  The server adds the player to the chat once
 *  logged in.
 */
public class ChatClientService extends AbstractClientService {

    private RmiClientService rmi;
    private final List<ChatSessionListener> listeners = new CopyOnWriteArrayList<>();

    public ChatClientService() {
    }

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        this.rmi = getService(RmiClientService.class);
        rmi.share(new Dispatcher(), ChatSessionListener.class);
    }

    public void addChatSessionListener( ChatSessionListener l ) {
        listeners.add(l);
    }

    public void removeChatSessionListener( ChatSessionListener l ) {
        listeners.remove(l);
    }

    protected ChatSession getSession() {
        ChatSession session = rmi.getRemoteObject(ChatSession.class);
        if( session == null ) {
            throw new IllegalStateException("Not in the chat yet");
        }
        return session;
    }

    public void sendMessage( String message ) {
        getSession().sendMessage(message);
    }

    public List<String> getPlayerNames() {
        return getSession().getPlayerNames();
    }

    private class Dispatcher implements ChatSessionListener {
        @Override
        public void playerJoined( int clientId, String playerName ) {
            for( ChatSessionListener l : listeners ) {
                l.playerJoined(clientId, playerName);
            }
        }

        @Override
        public void newMessage( int clientId, String playerName, String message ) {
            for( ChatSessionListener l : listeners ) {
                l.newMessage(clientId, playerName, message);
            }
        }

        @Override
        public void playerLeft( int clientId, String playerName ) {
            for( ChatSessionListener l : listeners ) {
                l.playerLeft(clientId, playerName);
            }
        }
    }
}
