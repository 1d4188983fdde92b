/*
 * Limits how many requests run at once: waitForTurn takes a free slot from the pool, or else
 * queues the caller and blocks until nextTurn hands it a turn or the wait times out. Waiting
 * tickets are kept in one list per key, with keys in insertion order, and each nextTurn wakes at
 * most one ticket. The lock on m_requestMap guards both the map and the pool count, while each
 * ticket's own monitor guards its m_timedOut state.
 */
package com.lanvadex.airspeed.util;

import com.lanvadex.airspeed.Log;
import com.lanvadex.airspeed.StatusException;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class RequestQueue
{
    private static final org.apache.log4j.Logger logger =  org.apache.log4j.Logger.getLogger(RequestQueue.class);
    
    /**
     * Maps each key to a LinkedList of waiting Tickets; compound steps lock the map explicitly
     * rather than relying on the synchronized wrapper.
     */
    private Map m_requestMap = Collections.synchronizedMap(new LinkedHashMap());
    /**
     * Free slots; taken when a caller can start at once, and returned only when nextTurn finds no
     * live ticket.
     */
    private int m_requestPool;
    private int m_waitForConnectionSeconds;
    
    public RequestQueue( int requestPoolSize, int waitForConnectionSeconds )
    {
        m_requestPool = requestPoolSize;
        m_waitForConnectionSeconds = waitForConnectionSeconds;
    }
    
    private class Ticket
    {
        private Boolean m_timedOut = null;
        private Object m_key;
        
        private Ticket( Object key )
        {
            // A null key makes the ticket its own key, so each keyless caller gets a separate
            // list.
            m_key = (key == null ? this : key);
        }
        
        private void waitForTurn() throws Exception
        {
            // The ticket's monitor is held from enqueueing until wait() releases it, so
            // processRequest cannot notify before this thread is waiting.
            synchronized( this )
            {
                // if the pool is full, wait
                synchronized( m_requestMap )
                {
                    if( m_requestPool > 0 )
                	{
                        m_requestPool--;
                        return;
                	}
                    
                    // add your ticket (key) to the end of the respective list
                    if( m_requestMap.containsKey( m_key ))
                    {
                        LinkedList list = (LinkedList) m_requestMap.get( m_key );
                        list.addLast( this );
                    }
                    else
                    {
                        LinkedList list = new LinkedList();
                        list.addLast( this );
                        m_requestMap.put( m_key, list );
                        
                    }
                }
                
                boolean interrupted = false;
                // For example, 30 seconds gives a deadline 30000 ms from now; zero seconds means
                // waiting with no limit.
                long deadline = System.currentTimeMillis() + m_waitForConnectionSeconds * 1000L;
                while( m_timedOut == null )
                {
                    long remaining = deadline - System.currentTimeMillis();
                    if( m_waitForConnectionSeconds != 0 && remaining <= 0 )
                        break;
                    try
                    {
                        this.wait( m_waitForConnectionSeconds == 0 ? 0 : remaining );
                    }
                    catch(InterruptedException e) { interrupted = true; }
                }
                // Interrupts are swallowed so the wait continues, then the flag is restored for
                // the caller.
                if( interrupted )
                    Thread.currentThread().interrupt();
                
                // if nextTurn() has not notified you, then you've timed out. Fail.
                // this is done here to avoid risking someone else notifying you in the interim
                if( m_timedOut == null )
                {
                    Log.custError.log("DB", "ES_DB_CONNECTION_TIME_OUT", null );
                	// Marking the ticket lets a later processRequest return false so nextTurn
                	// skips it; it stays in its list until nextTurn removes it.
                	m_timedOut = new Boolean( true );
                    throw new StatusException.NoAccess.NoConnection();
                }
            }
        }
        
        /**
         * Grants the turn and wakes the waiter if the ticket is still undecided; returns false
         * only for a ticket that timed out.
         */
        private boolean processRequest()
        {
            synchronized( this )
            {
                if( m_timedOut == null )
                {
                    m_timedOut = new Boolean( false );
                	notifyAll();
                	
                	return true;
                }
                else
                    return !( m_timedOut.booleanValue());
            }
        }
    }
    
    public void waitForTurn( Object key ) throws Exception
    {
        Ticket  ticket = new Ticket( key );
        
        ticket.waitForTurn();
    }
    
    public boolean nextTurn()
    {
        synchronized( m_requestMap )
        {
            // iterate through keys in order of addition. try firing each one once, until one returns true
            LinkedHashMap requestMapCopy = new LinkedHashMap( m_requestMap );
            // Iterates a copy because the loop removes keys from m_requestMap and puts them back.
            Iterator iter = requestMapCopy.keySet().iterator();
            while( iter.hasNext())
            {
                Object  frontKey = iter.next();
                // Removing a key and putting it back moves it to the end of the order, so keys
                // take turns: with A holding a1 and a2 and B holding b1, calls grant a1, then b1,
                // then a2.
                LinkedList frontList = (LinkedList) m_requestMap.remove( frontKey );
                
                // try firing each ticket in the list once, until one returns true
                long size = frontList.size();
                for( int i = 0; i < size; i++ )
                {
                    Ticket ticket = (Ticket) frontList.removeFirst();
                    if( ticket.processRequest())
                    {
                	    // if fired, put the processed ticket's list back on the main list
                	    if( frontList.size() > 0 )
                	        m_requestMap.put( frontKey, frontList );
                        
                        return true;
                    }
                    //else it was marked as timed out
                }
            }
            
            // No live ticket took the turn, so the slot goes back to the pool.
            m_requestPool++;
            return false;
        }
    }

}
