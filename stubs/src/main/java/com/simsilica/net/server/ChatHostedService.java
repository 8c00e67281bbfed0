/* Stand-in for com.simsilica.net.server.ChatHostedService (not the real library): the server side of the chat. */
package com.simsilica.net.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.jme3.network.HostedConnection;
import com.jme3.network.Server;
import com.jme3.network.service.AbstractHostedService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;
import com.jme3.network.service.rmi.RmiRegistry;
import com.simsilica.net.ChatSession;
import com.simsilica.net.ChatSessionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Keeps the players that joined the chat (see startHostingOnConnection()) and
 *  sends their joins, leaves and messages to every player and to the local
 *  listeners.
 */
public class ChatHostedService extends AbstractHostedService {

    static Logger log = LoggerFactory.getLogger(ChatHostedService.class);

    private RmiHostedService rmi;
    private final Map<HostedConnection, Player> players = new ConcurrentHashMap<>();
    private final List<ChatSessionListener> listeners = new CopyOnWriteArrayList<>();

    public ChatHostedService() {
    }

    @Override
    protected void onInitialize( HostedServiceManager s ) {
        this.rmi = getService(RmiHostedService.class);
    }

    public void addChatSessionListener( ChatSessionListener l ) {
        listeners.add(l);
    }

    public void removeChatSessionListener( ChatSessionListener l ) {
        listeners.remove(l);
    }

    /**
     *  Adds the connection's player to the chat under the name.
     */
    public void startHostingOnConnection( HostedConnection conn, String playerName ) {
        Player player = new Player(conn, playerName);
        players.put(conn, player);
        rmi.getRmiRegistry(conn).share(player, ChatSession.class);
        for( ChatSessionListener l : getListeners() ) {
            l.playerJoined(conn.getId(), playerName);
        }
    }

    @Override
    public void connectionRemoved( Server server, HostedConnection conn ) {
        Player player = players.remove(conn);
        if( player != null ) {
            for( ChatSessionListener l : getListeners() ) {
                l.playerLeft(conn.getId(), player.name);
            }
        }
    }

    /**
     *  The local listeners and the chat listeners of all players.
     */
    protected List<ChatSessionListener> getListeners() {
        List<ChatSessionListener> result = new ArrayList<>(listeners);
        for( HostedConnection conn : players.keySet() ) {
            RmiRegistry registry = rmi.getRmiRegistry(conn);
            ChatSessionListener remote = registry == null ? null : registry.getRemoteObject(ChatSessionListener.class);
            if( remote != null ) {
                result.add(remote);
            }
        }
        return result;
    }

    private class Player implements ChatSession {
        private final HostedConnection conn;
        private final String name;

        public Player( HostedConnection conn, String name ) {
            this.conn = conn;
            this.name = name;
        }

        @Override
        public void sendMessage( String message ) {
            log.info("chat " + name + ":" + message);
            for( ChatSessionListener l : getListeners() ) {
                l.newMessage(conn.getId(), name, message);
            }
        }

        @Override
        public List<String> getPlayerNames() {
            List<String> result = new ArrayList<>();
            for( Player p : players.values() ) {
                result.add(p.name);
            }
            return result;
        }
    }
}
