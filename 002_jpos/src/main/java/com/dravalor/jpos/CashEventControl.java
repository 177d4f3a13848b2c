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

/**
 * Cash Drawer event control object
 */

public class CashEventControl implements JposConst, POSPrinterConst,
		CashDrawerConst, Runnable {

	private Object eventSource;
	private EventCallbacks eventCallbacks;
	private boolean cashDrawerServiceProvider;

	/**
	 * Pending events in arrival order. The dispatcher always takes index 0, so events fire first
	 * in, first out.
	 */
	private Vector eventBuffer;
	private Thread asyncEventThread;
	/**
	 * Volatile because the loop test in run reads it without holding the lock.
	 */
	private volatile boolean lifeTime;
	private boolean freezeEvents;
	private long errorResponseTimeout;

	/**
	 * SimpleCTLS setEventSource
	 * 
	 * @param eventSource
	 * @param eventCallbacks
	 * @param errorResponseTimeout
	 * @param cashDrawerServiceProvider
	 */
	protected CashEventControl(Object eventSource,
			EventCallbacks eventCallbacks, long errorResponseTimeout,
			boolean cashDrawerServiceProvider) {
		this.eventSource = eventSource;
		this.eventCallbacks = eventCallbacks;
		this.errorResponseTimeout = errorResponseTimeout;
		this.cashDrawerServiceProvider = cashDrawerServiceProvider;

		lifeTime = false;
		freezeEvents = false;
		eventBuffer = new Vector();
	}

	/**
	 * SimpleCTLS ServiceThread Event Dispatcher Start
	 */
	protected synchronized void startServiceThread() {
		// Set before the thread starts, so run sees true on its first loop test and does not exit
		// at once.
		setLifeTime(true);

		asyncEventThread = new Thread(this);
		asyncEventThread.start();
	}

	/**
	 * SimpleCTLS ServiceThread Event Dispatcher Stop
	 */
	protected void stopServiceThread() {
		// Needs a prior startServiceThread, which alone assigns asyncEventThread. Not
		// synchronized: joining while holding the monitor would keep the dispatcher from
		// reacquiring it to leave wait, and the join would never return.
		setLifeTime(false);
		try {
			asyncEventThread.join();
		} catch (InterruptedException e) {
		}
	}

	/**
	 * SimpleCTLS getLifeTime
	 * 
	 * @return
	 */
	private synchronized boolean getLifeTime() {
		return lifeTime;
	}

	/**
	 * SimpleCTLS setLifeTime
	 * 
	 * @param lifeTime
	 */
	private synchronized void setLifeTime(boolean lifeTime) {
		this.lifeTime = lifeTime;
		// Wakes the dispatcher from waitForEventUntilDeath, so a stop takes effect even when the
		// buffer is empty.
		notifyAll();
	}

	/**
	 * SimpleCTLS waitForEventUntilDeath
	 */
	private synchronized void waitForEventUntilDeath() {
		// A loop rather than a single wait, so a wakeup with nothing queued waits again. Returns
		// once an event is queued or the lifetime ends.
		while (eventBuffer.isEmpty() && getLifeTime()) {
			try {
				wait();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * SimpleCTLS ServiceThread EventDispatch
	 */
	public void run() {
		JposEvent jposEvent;

		while (lifeTime == true) {
			waitForEventUntilDeath();

			// Stopping takes priority over pending work: events still queued are left unfired.
			if (getLifeTime() == false) {
				return;
			}

			// While frozen, events stay buffered in order and fire after thawing. The event is
			// taken under the monitor, so a clear that swaps the buffer cannot come in between.
			jposEvent = null;
			synchronized (this) {
				if (getFreezeEvents() == false && eventBuffer.isEmpty() == false) {
					// 0번째 EventBuffer이 벡터배열을 빼온다.
					jposEvent = (JposEvent) eventBuffer.remove(0);
				}
			}
			if (jposEvent != null) {
				if (jposEvent instanceof DataEvent) {
					eventCallbacks.fireDataEvent((DataEvent)jposEvent);
				} else if (jposEvent instanceof DirectIOEvent) {
					eventCallbacks.fireDirectIOEvent((DirectIOEvent) jposEvent);
				} else if (jposEvent instanceof ErrorEvent) {
					eventCallbacks.fireErrorEvent((ErrorEvent) jposEvent);
				} else if (jposEvent instanceof OutputCompleteEvent) {
					eventCallbacks.fireOutputCompleteEvent((OutputCompleteEvent) jposEvent);
				} else if (jposEvent instanceof StatusUpdateEvent) {
					eventCallbacks.fireStatusUpdateEvent((StatusUpdateEvent) jposEvent);
				}
				jposEvent = null;
			}
		}
	}

	/**
	 * SimpleCTLS getFreezeEvents
	 * 
	 * @return
	 */
	protected synchronized boolean getFreezeEvents() {
		return freezeEvents;
	}

	/**
	 * SimpleCTLS setFreezeEvents
	 * 
	 * @param freezeEvents
	 */
	protected synchronized void setFreezeEvents(boolean freezeEvents) {
		this.freezeEvents = freezeEvents;
		// Wakes the dispatcher so a thaw is seen without waiting for a new event.
		notifyAll();
	}

	/**
	 * SimpleCTLS setEvent
	 *         
	 *         Sets the JposEvent to the buffer and notify
	 * 
	 * @param jposEvent
	 */
	protected synchronized void setEvent(JposEvent jposEvent) {
		eventBuffer.addElement(jposEvent);
		// Callers that already hold the monitor re-enter it here. notifyAll wakes the dispatcher.
		notifyAll();
	}

	/**
	 * SimpleCTLS dispatchStatusUpdateEvents
	 * 
	 *         Queues status update events for the given status codes, keeping
	 *         only the codes relevant to the current service type.
	 * 
	 * @param status
	 */
	protected synchronized void dispatchStatusUpdateEvents(int status[]) {
		StatusUpdateEvent statusUpdateEvent = null;

		for (int ii = 0; ii < status.length; ++ii) {
			if (cashDrawerServiceProvider == true) {
				// In cash drawer mode, only codes 0, 1 and 2001 through 2004 are queued. Any other
				// code is dropped.
				if ((status[ii] != CASH_SUE_DRAWEROPEN && status[ii] != CASH_SUE_DRAWERCLOSED)
						&& (status[ii] != CASH_SUE_DRAWEROPEN && status[ii] != CASH_SUE_DRAWERCLOSED
								&& status[ii] != JPOS_SUE_POWER_ONLINE && status[ii] != JPOS_SUE_POWER_OFF)
						&& (status[ii] != JPOS_SUE_POWER_OFFLINE && status[ii] != JPOS_SUE_POWER_OFF_OFFLINE)) {
					// do nothing
				} else {
					statusUpdateEvent = new StatusUpdateEvent(eventSource,
							status[ii]);
					eventBuffer.addElement(statusUpdateEvent);
				}
			} else {
				// Printer mode is the reverse: 0 and 1 are dropped and every other code is queued.
				if (status[ii] == CASH_SUE_DRAWEROPEN || status[ii] == CASH_SUE_DRAWERCLOSED) {
					// do nothing
				}

				else {
					// status Update Event 전송
					statusUpdateEvent = new StatusUpdateEvent(eventSource,
							status[ii]);
					eventBuffer.addElement(statusUpdateEvent);
				}
			}

		}
		// One wakeup after the whole batch, even when nothing was queued.
		notifyAll();
	}

	/**
	 * SimpleCTLS clearOutputEvents Delete all outputComplete error events
	 */
	protected synchronized void clearOutputEvents() {
		Vector clearBuffer = new Vector();
		JposEvent jposEvent = null;

		// Builds a new Vector instead of removing in place, so indexes stay valid during the scan.
		// Output-locus error events are left out, and every other event keeps its relative order.
		for (int ii = 0; ii < eventBuffer.size(); ++ii) {
			jposEvent = (JposEvent) eventBuffer.elementAt(ii);

			if (jposEvent instanceof ErrorEvent
					&& ((ErrorEvent) jposEvent).getErrorLocus() == JposConst.JPOS_EL_OUTPUT) {
				// do nothing
			} else {
				clearBuffer.add(jposEvent);
			}
		}

		eventBuffer = clearBuffer;
	}

	/**
	 * SimpleCTLS clearInputEvents Delete all inputComplete error and data
	 * events
	 */
	protected synchronized void clearInputEvents() {
		Vector clearBuffer = new Vector();
		JposEvent jposEvent = null;

		for (int ii = 0; ii < eventBuffer.size(); ++ii) {
			jposEvent = (JposEvent) eventBuffer.elementAt(ii);

			// Input-locus errors and all data events are removed. Other events keep their order.
			if (jposEvent instanceof ErrorEvent) {
				if (((ErrorEvent) jposEvent).getErrorLocus() == JposConst.JPOS_EL_INPUT) {
					// do nothing
				} else {
					clearBuffer.add(jposEvent);
				}
			} else if ((jposEvent instanceof DataEvent)) {
				// do nothing
			} else {
				clearBuffer.add(jposEvent);
			}
		}

		eventBuffer = clearBuffer;
	}

	/**
	 * SimpleCTLS setDirectIOEventQueue This method is used when firing any
	 * required Direct IO Events
	 * 
	 * @param eventNumber
	 * @param data
	 * @param object
	 */
	protected synchronized void setDirectIOEventQueue(int eventNumber,
			int data, Object object) {
		setEvent(new DirectIOEvent(eventSource, eventNumber, data, object));
	}

	/**
	 * SimpleCTLS setErrorEventQueue This method is used when firing Error
	 * Events
	 * 
	 * @param errorCode
	 * @param errorCodeExtended
	 * @param errorLocus
	 * @param errorResponse
	 */
	protected synchronized void setErrorEventQueue(int errorCode,
			int errorCodeExtended, int errorLocus, int errorResponse) {
		setEvent(new ErrorEvent(eventSource, errorCode, errorCodeExtended,
				errorLocus, errorResponse));
		System.out.println("ENTER setErrorEventQueue");
		System.out.println("errorCode=" + errorCode + "errorCodeExtended=" + errorCodeExtended + "errorLocus=" + errorLocus + "errorResponse=" + errorResponse);
	}

	/**
	 * SimpleCTLS setOutputCompleteEventQueue This method is used when firing any
	 * Output Complete Events after an Async output operation completes
	 * 
	 * @param outputID
	 */
	protected synchronized void setOutputCompleteEventQueue(int outputID) {
		setEvent(new OutputCompleteEvent(eventSource, outputID));

		System.out.println("ENTER setOutputCompleteEventQueue");
	}

	/**
	 * SimpleCTLS setStatusUpdateEventQueue This method is used when firing any
	 * status updates to the end user
	 * 
	 * @param status
	 */
	protected synchronized void setStatusUpdateEventQueue(int status) {
		setEvent(new StatusUpdateEvent(eventSource,
				status));
	}
}
//vim: expandtab sw=4 ts=4
