package com.lanvadex.airspeed.util;

import com.lanvadex.airspeed.Log;
import com.lanvadex.airspeed.StatusException;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * The <code>RequestQueue</code> class provides a mechanism for queuing requests
 * and maintaining a request order pool. The pool size and amount of time before timing out can
 * be specified in the constructor.
 */

public class RequestQueue {

    private static final Logger logger = LogManager.getLogger(RequestQueue.class);

    private Map m_requestMap = Collections.synchronizedMap(new LinkedHashMap());
    private int m_requestPool;
    private int m_waitForConnectionSeconds;

    /**
     * Constructor
     *
     * @param requestPoolSize number of requests allowed to be processed simultaneously
     * @param waitForConnectionSeconds maximum number of seconds before timing out
     */
    public RequestQueue(int requestPoolSize, int waitForConnectionSeconds) {

        m_requestPool = requestPoolSize;
        m_waitForConnectionSeconds = waitForConnectionSeconds;
    }

    /**
     * <code>Ticket</code> wraps a single waiting request, letting it through the queue when its turn comes.
     */

    private class Ticket {
        private Boolean m_timedOut = null;
        private Object m_key;

        private Ticket(Object key) {
            // A null key becomes the ticket itself, so each keyless request gets its own list and
            // is not grouped with other keyless requests.
            m_key = (key == null ? this : key);
        }

        private void waitForTurn() throws Exception {
            // The ticket lock is held from enqueueing until wait() starts, so processRequest
            // cannot notify before this thread is waiting.
            synchronized (this) {
                synchronized (m_requestMap) {
                    // m_requestPool is only read or changed under the m_requestMap lock.
                    if (m_requestPool > 0) {
                        // Pool has a free turn, take it
                        m_requestPool--;
                        return;
                    } else {
                        // Pool is used up, queue this ticket under its key
                        if (m_requestMap.containsKey(m_key)) {
                            LinkedList list = (LinkedList) m_requestMap.get(m_key);
                            list.addLast(this);
                        } else {
                            LinkedList list = new LinkedList();
                            list.addLast(this);
                            m_requestMap.put(m_key, list);
                        }
                    }
                }

                // Release lock here, immediately wait for turn
                try {
                    // This releases the ticket lock. 30 seconds waits 30000 ms, and 0 waits with
                    // no limit.
                    wait(m_waitForConnectionSeconds * 1000);
                } catch (InterruptedException e) {}

                // m_timedOut is null while waiting, false once processed and true once timed out.
                // An interrupt also counts as a timeout here.
                if (m_timedOut == null) { // not processed while waiting, so the wait timed out
                    Log.custError.log("DB", "ES_DB_CONNECTION_TIME_OUT", null);
                    m_timedOut = true;
                    throw new StatusException.NoAccess.NoConnection();
                }
            }
        }

        /**
         * A timed-out ticket returns false, so nextTurn drops it and offers the turn onward.
         */
        private boolean processRequest() {
            synchronized (this) {
                if (m_timedOut == null) {
                    m_timedOut = false;
                    notifyAll();
                    return true; // Request processed
                } else
                    return !(m_timedOut.booleanValue()); // True: Request processed, False: Request timed-out and disregarded
            }
        }
    }

    /**
     * Wait for turn request to pass through queue.
     */
    public void waitForTurn(Object key) throws Exception {
        new Ticket(key).waitForTurn();
    }

    /**
     * Allow next turn request to pass through queue.  This returns false if no waiting
     * request could be passed through, in which case the turn goes back to the pool.
     */
    public boolean nextTurn() {
        synchronized (m_requestMap) {
            // Iterating over a copy lets the loop remove and re-put keys in m_requestMap.
            LinkedHashMap requestMapCopy = new LinkedHashMap(m_requestMap);

            // Find and process first non-timed-out request, iterating through process-map and session lists
            Iterator iter = requestMapCopy.keySet().iterator();
            while (iter.hasNext()) {
                Object frontKey = iter.next();

                // Removing the key and putting it back moves it to the end of the LinkedHashMap,
                // so turns rotate across keys. With A holding 2 tickets and B holding 1, A gets a
                // turn, then B, then A.
                LinkedList frontList = (LinkedList) m_requestMap.remove(frontKey);

                long size = frontList.size();
                for (int i = 0; i < size; i++) {
                    Ticket ticket = (Ticket) frontList.removeFirst();

                    if (ticket.processRequest()) {
                        // Request not timed-out, will be processed, front list gets pushed to end of queue
                        if (frontList.size() > 0)
                            m_requestMap.put(frontKey, frontList);
                        return true;
                    }
                }
            }

            // No waiting request could take the turn, so it goes back to the pool
            m_requestPool++;
        }

        return false;
    }
}
