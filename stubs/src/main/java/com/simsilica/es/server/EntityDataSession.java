/* Stand-in for the entity data session of com.simsilica.es networking (not the real library): what a client asks the server's entity store. */
package com.simsilica.es.server;

/**
 *  The server's entity store as one connection sees it.
 */
public interface EntityDataSession {

    /**
     *  Sends the connection every component of the type (as
     *  EntityChangeListener.entityChange() calls) and, from then on, each change
     *  to components of the type.  Returns after the current ones are sent.
     */
    public void subscribe( Class type );

    public int getStringId( String s, boolean add );

    public String getString( int id );
}
