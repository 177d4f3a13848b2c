/*
 * Queues JavaPOS events and delivers them to the application's EventCallbacks from a background
 * thread. Producers call setEvent or the set...EventQueue helpers, which append under the instance
 * monitor and then notifyAll. run waits on that monitor, removes the head event while events are
 * not frozen, and fires it by its type. stopServiceThread clears lifeTime and joins the thread
 * that startServiceThread created. The clear methods and dispatchStatusUpdateEvents filter what
 * enters or stays in the buffer, depending on whether the owner is a cash drawer service or a
 * printer service.
 */
package com.dravalor.jpos;

import java.util.Vector;

import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.POSPrinterConst;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

public class EventControl implements JposConst, POSPrinterConst, CashDrawerConst, Runnable {

    private Object eventSource = null;
    private EventCallbacks eventCallbacks = null;
    private boolean cashDrawerServiceProvider;
    /**
     * Holds pending events in arrival order. Every access to it is synchronized on this object,
     * and the clear methods replace the Vector rather than editing it in place.
     */
    private Vector eventBuffer = null;
    private Thread asyncEventThread = null;
    /**
     * Declared volatile so that the unsynchronized loop test in run sees a false written by
     * stopServiceThread.
     */
    private volatile boolean lifeTime;
    private boolean freezeEvents;
    private long errorResponseTimeout;

    protected EventControl(Object object, EventCallbacks callbacks, 
    		long errResponseTimeout, boolean drawerServiceProvider) {
        eventSource = object;
        eventCallbacks = callbacks;
        errorResponseTimeout = errResponseTimeout;
        cashDrawerServiceProvider = drawerServiceProvider;
        lifeTime = false;
        freezeEvents = false;
        eventBuffer = new Vector();
    }

    protected synchronized void startServiceThread() {
        setLifeTime(true);
        asyncEventThread = new Thread(this);
        asyncEventThread.start();
    }

    protected void stopServiceThread() {
        setLifeTime(false);
        try {
            // asyncEventThread is null until startServiceThread has run. An InterruptedException
            // while joining is ignored, and the method returns without waiting further.
            asyncEventThread.join();
        } catch (InterruptedException ie) { }
    }

    private synchronized boolean getLifeTime() {
        return lifeTime;
    }

    private synchronized void setLifeTime(boolean lifetime) {
        lifeTime = lifetime;
        // Wakes a thread blocked in waitForEventUntilDeath so it can see lifeTime as false and
        // exit.
        this.notifyAll();
    }

    private synchronized void waitForEventUntilDeath() {
        // Blocks while the buffer is empty and the thread should live. Every notifyAll rechecks
        // both conditions, so a spurious wakeup simply waits again.
        while (eventBuffer.isEmpty() && getLifeTime()) {
            try {
                this.wait();
            } catch (Exception e) { }
        }
    }

    public void run() {
        JposEvent queueEvent = null;

        while (lifeTime) {

            waitForEventUntilDeath();

            // Returns even if events are still queued; those events are never fired.
            if (getLifeTime() == false) {
                return;
            }

            // Fire event to the registered application. The check and the removal hold the
            // monitor, so a clear that swaps the buffer cannot come between them.
            synchronized (this) {
                if (!getFreezeEvents() && !eventBuffer.isEmpty()) {
                    queueEvent = (JposEvent) eventBuffer.remove(0);
                }
            }
            // Callbacks run outside the monitor, so producers can keep adding events while the
            // application handles one. An event of any other JposEvent subtype has already been
            // removed and is dropped here.
            if (queueEvent != null) {
                if (queueEvent instanceof DataEvent) {
                    eventCallbacks.fireDataEvent((DataEvent) queueEvent);
                } else if (queueEvent instanceof DirectIOEvent) {
                    eventCallbacks.fireDirectIOEvent((DirectIOEvent) queueEvent);
                } else if (queueEvent instanceof ErrorEvent) {
                    eventCallbacks.fireErrorEvent((ErrorEvent) queueEvent);
                } else if (queueEvent instanceof OutputCompleteEvent) {
                    eventCallbacks.fireOutputCompleteEvent((OutputCompleteEvent) queueEvent);
                } else if (queueEvent instanceof StatusUpdateEvent) {
                    eventCallbacks.fireStatusUpdateEvent((StatusUpdateEvent) queueEvent);
                }

                queueEvent = null;
            }
        }
    }

    protected synchronized boolean getFreezeEvents() {
        return freezeEvents;
    }

    protected synchronized void setFreezeEvents(boolean freeze) {
        freezeEvents = freeze;
        this.notifyAll();
    }

    protected synchronized void setEvent(JposEvent queueEvent) {
        eventBuffer.addElement(queueEvent);
        this.notifyAll();
    }

    protected synchronized void dispatchStatusUpdateEvents(int[] status) {
        StatusUpdateEvent queueEvent = null;

        // Each code is filtered by service kind. A printer service passes every code except drawer
        // open and closed; a drawer service passes only those two plus the four power statuses.
        // For example, {CASH_SUE_DRAWEROPEN, JPOS_SUE_POWER_ONLINE} queues one event for a printer
        // and two for a drawer.
        for (int i = 0; i < status.length; i++) {
            if (!cashDrawerServiceProvider) {
                // Printer service: drawer open/closed statuses are not forwarded
                if (status[i] != CASH_SUE_DRAWEROPEN && status[i] != CASH_SUE_DRAWERCLOSED) {
                    queueEvent = new StatusUpdateEvent(eventSource, status[i]);
                    eventBuffer.addElement(queueEvent);
                }
            } else {
            	if (status[i] == CASH_SUE_DRAWEROPEN || status[i] == CASH_SUE_DRAWERCLOSED
            		|| status[i] == JPOS_SUE_POWER_ONLINE ||  status[i] == JPOS_SUE_POWER_OFF
            		|| status[i] == JPOS_SUE_POWER_OFFLINE ||  status[i] == JPOS_SUE_POWER_OFF_OFFLINE) {
                    queueEvent = new StatusUpdateEvent(eventSource, status[i]);
                    eventBuffer.addElement(queueEvent);
                }
            }
        }
        // A single notifyAll after the loop wakes the dispatcher once for the whole batch, even
        // when nothing was queued.
        this.notifyAll();
    }

    protected synchronized void clearOutputEvents() {
        Vector newEventBuffer = new Vector();
        JposEvent queueEvent = null;

        for (int i = 0; i < eventBuffer.size(); i++) {
            queueEvent = (JposEvent) eventBuffer.elementAt(i);
            // Drops only ErrorEvents whose locus is output; all other events keep their relative
            // order.
            if ((queueEvent instanceof ErrorEvent) && (((ErrorEvent) queueEvent).getErrorLocus() == JPOS_EL_OUTPUT)) {
                continue;
            }
            newEventBuffer.add(queueEvent);
        }

        eventBuffer = newEventBuffer;
    }

    protected synchronized void clearInputEvents() {
        Vector newEventBuffer = new Vector();
        JposEvent queueEvent = null;

        for (int i = 0; i < eventBuffer.size(); i++) {
            queueEvent = (JposEvent) eventBuffer.elementAt(i);
            if ((queueEvent instanceof ErrorEvent) && (((ErrorEvent) queueEvent).getErrorLocus() == JPOS_EL_INPUT)) {
                continue;
            }
            // Every DataEvent is removed here along with input-locus ErrorEvents. No notify is
            // needed because the buffer only shrinks.
            if (queueEvent instanceof DataEvent) {
                continue;
            }
            newEventBuffer.add(queueEvent);
        }

        eventBuffer = newEventBuffer;
    }

    protected synchronized void setDirectIOEventQueue(int eventNumber, int data, Object object) {
        // The caller already holds the monitor, so the nested synchronized setEvent re-enters it;
        // each helper stamps eventSource as the event's source.
        setEvent(new DirectIOEvent(eventSource, eventNumber, data, object));
    }

    protected synchronized void setErrorEventQueue(int errorCode, int errorCodeExtended, int errorLocus, int errorResponse) {
        setEvent(new ErrorEvent(eventSource, errorCode, errorCodeExtended, errorLocus, errorResponse));
    }

    protected synchronized void setOutputCompleteEventQueue(int outputID) {
        setEvent(new OutputCompleteEvent(eventSource, outputID));
    }

    protected synchronized void setStatusUpdateEventQueue(int status) {
        setEvent(new StatusUpdateEvent(eventSource, status));
    }
}
