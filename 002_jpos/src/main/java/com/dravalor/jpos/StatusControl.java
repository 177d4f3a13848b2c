/*
 * Runs a background thread that polls a shared native port for printer status and, when asked, for
 * cash drawer status, and turns status changes into status update events and into flags read
 * through synchronized getters. startServiceThread sets lifeTime and starts run, which checks out
 * the port, polls it, then waits statusTimeDelay ms on this object's monitor; stopServiceThread
 * clears lifeTime and joins, after which run checks the port back in. A notifyAll from
 * setLifeTime, setStatusTimeDelay or setDrawerOpened cuts the current wait short and also wakes
 * waitForDrawerClose, which waits on the same monitor. Printer state is written both to these
 * flags and to fields of the shared JposSettings.
 */
package com.dravalor.jpos;

import com.dravalor.jpos.JNativePort.JNativeCommonPort;
import com.dravalor.jpos.JNativePort.JNativeCommonPortReferenceCounter;
import com.dravalor.jpos.JNativePort.JNativeSharedPortException;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;

public class StatusControl implements Runnable
{

	//============================================================================
	// status
	//============================================================================
	private boolean coverOpen;
	private boolean jrnEmpty;
	private boolean jrnNearEnd;
	private boolean recEmpty;
	private boolean recNearEnd;
	private boolean slpEmpty;
	private boolean slpNearEnd;
	private boolean drawerOpened;

	//============================================================================
	// system
	//============================================================================
	private volatile boolean lifeTime;
	private Thread statusThread;
	private int powerNotify;

	//============================================================================
	// property
	//============================================================================
	protected  int capPowerReporting;

	//============================================================================
	// related class
	//============================================================================
	private JposSettings jposSettings;
	
	private EventControl eventControl;
	private DeviceClass deviceClass;
	private JNativeCommonPortReferenceCounter jNativeCommonPortReferenceCounter;
	private JNativeCommonPort jNativeCommonPort;
	private String portName;
	private String portSettings;
	private long statusTimeDelay;
	private long statusTimeout;
	private boolean doWaitForFitStation;
	/**
	 * An os.name that matches none of the checks below leaves this at 0, the value of
	 * OS_WINDOWS_NT5.
	 */
	private int os;
	private static final int OS_WINDOWS_NT5				= 0;
	private static final int OS_WINDOWS_NT4				= 1;
	private static final int OS_WINDOWS_9X				= 2;
	private static final int OS_LINUX						= 3;
	private static final int OS_MACOS_X					= 4;

	//============================================================================
	// setup
	//============================================================================
	public StatusControl(JposSettings jposSettings, EventControl eventControl, DeviceClass deviceClass, JNativeCommonPortReferenceCounter jNativeCommonPortReferenceCounter, String portName, String portSettings, long statusTimeDelay, long statusTimeout, boolean doWaitForFitStation)
	{
		// Only stores its inputs; no port is touched until run checks one out.
		this.jposSettings = jposSettings;
		this.eventControl = eventControl;
		this.deviceClass = deviceClass;
		this.jNativeCommonPortReferenceCounter = jNativeCommonPortReferenceCounter;
		this.portName = portName;
		this.portSettings = portSettings;
		this.statusTimeDelay = statusTimeDelay;
		this.statusTimeout = statusTimeout;
		this.doWaitForFitStation = doWaitForFitStation;
		
		powerNotify = JposConst.JPOS_PN_DISABLED;

		// Determine the host OS.
		// Mac OS X
		if(System.getProperty("os.name").equals("Mac OS X"))
		{
			os = OS_MACOS_X;
		}
		// Windows NT 5
		else if(System.getProperty("os.name").equals("Windows XP")
			||	System.getProperty("os.name").equals("Windows 2000"))
		{
				os = OS_WINDOWS_NT5;
		}
		// Windows NT
		else if(System.getProperty("os.name").equals("Windows NT"))
		{
				os = OS_WINDOWS_NT4;
		}
		// Windows 9x
		else if(System.getProperty("os.name").equals("Windows Me")
			|| System.getProperty("os.name").equals("Windows 98")
			|| System.getProperty("os.name").equals("Windows 95"))
		{
			os = OS_WINDOWS_9X;
		}
		// Linux
		else if(System.getProperty("os.name").equals("Linux"))
		{
				os = OS_LINUX;
		}

		this.lifeTime = false;
	}

	private synchronized boolean getLifeTime()
	{
		return lifeTime;
	}
	
	private synchronized void setLifeTime(boolean lifeTime)
	{
		this.lifeTime = lifeTime;
		// Wakes a poll that is sleeping, so stopServiceThread does not wait out a full
		// statusTimeDelay before the loop sees the change.
		notifyAll();
	}

	protected synchronized void startServiceThread()
	{
		setLifeTime(true);

		// Create the instance of the thread.
		statusThread = new Thread(this);

		// Activate the thread
		statusThread.start();
	}

	/**
	 * Must follow startServiceThread, since statusThread is set only there. It is not synchronized
	 * because join while holding the monitor would block run, which needs that monitor for
	 * getLifeTime and its wait.
	 */
	protected void stopServiceThread()
	{
		// Pend the thread as the service is closed or released.
		setLifeTime(false);

		try {
			// Wait till the thread is exited.
			statusThread.join();
		} catch (InterruptedException ie) {
			// Do nothing.
		}
	}

	/**
	 * wait releases the monitor and returns early on notifyAll from setLifeTime,
	 * setStatusTimeDelay or setDrawerOpened. An interval of 0 waits until notified.
	 */
	private synchronized void sleepForStatusInterval(long interval)
	{
		try {
			wait(interval);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	@Override
	public void run()
	{
		int lastStatus;
		// Init to no status code, so the first reading always counts as a change
		lastStatus = -1;

		// 1 only on a pass whose status differs from the last one, so each event is queued once
		// per transition: reading status 2 twice queues REC_EMPTY once.
		int changed = 0;
		
		int tmpPrinterStatus = 0;
		int tmpCashStatus = 0;
		
		// Obtain the JNativePort device.
		try {
			// A JNativeSharedPortException here is ignored and leaves the port null.
			jNativeCommonPort = jNativeCommonPortReferenceCounter.checkOut();
		} catch (JNativeSharedPortException jeSP) {
		}
		
		while (getLifeTime())
		{
				try{
					// A checkout that failed is tried again on each pass, until the port opens.
					if (jNativeCommonPort == null)
						jNativeCommonPort = jNativeCommonPortReferenceCounter.checkOut();
					if (jNativeCommonPort == null)
						throw new JNativeSharedPortException("Port not checked out", JNativeSharedPortException.PORT_NOT_OPENED);
					tmpPrinterStatus = jNativeCommonPort.getPrinterStatus(10);
					if(lastStatus != tmpPrinterStatus)
						{
							changed = 1;
							lastStatus = tmpPrinterStatus;
						}
					else{
							changed = 0;
						}
					// Each status sets only its own flag, so coverOpen stays true through statuses
					// 2, 4, 8 and 16 until status 0 clears it; values not listed still update
					// lastStatus but change nothing else.
					switch(tmpPrinterStatus){
					case 0:
						if(changed != 0)
						{
							coverOpen = false;
							recEmpty = false;
							jposSettings.PrinterStatus = 0;
							// Queued after the flags, so a listener reads the new state.
		    			eventControl.setStatusUpdateEventQueue(POSPrinterConst.PTR_SUE_COVER_OK);
							eventControl.setStatusUpdateEventQueue(POSPrinterConst.PTR_SUE_REC_PAPEROK);
						}
						break;
					case 1:
						if(changed != 0)
						{
							// Statuses 1, 2, 4 and 8 zero the first two m_BitmapCtrl entries when
							// they first appear.
							jposSettings.m_BitmapCtrl[0] = 0;
							jposSettings.m_BitmapCtrl[1] = 0;
	
		
							coverOpen = true;
							jposSettings.PrinterStatus = 1;
							eventControl.setStatusUpdateEventQueue(POSPrinterConst.PTR_SUE_COVER_OPEN);
						}
						break;
						
					case 2:
						if(changed != 0)
						{
						jposSettings.m_BitmapCtrl[0] = 0;
						jposSettings.m_BitmapCtrl[1] = 0;
						
						recEmpty = true;
						jposSettings.PrinterStatus = 2;
						eventControl.setStatusUpdateEventQueue(POSPrinterConst.PTR_SUE_REC_EMPTY);
						}
						break;
					case 4:
						if(changed != 0)
						{
						    	jposSettings.m_BitmapCtrl[0] = 0;
							jposSettings.m_BitmapCtrl[1] = 0;
								
							jposSettings.PrinterStatus = 4;
						}
						break;
					case 8:
						if(changed != 0)
						{
						    	jposSettings.m_BitmapCtrl[0] = 0;
							jposSettings.m_BitmapCtrl[1] = 0;
								
							jposSettings.PrinterStatus = 8;
						}
						break;
					case 16:	
						if(changed != 0)
						{
						eventControl.setStatusUpdateEventQueue(POSPrinterConst.PTR_SUE_REC_NEAREMPTY);
						
						jposSettings.PrinterStatus = 16;
						}
						break;
					default:
						break;
					}
			
					// The drawer is polled only while the shared settings hold SequenceIndex 3.
					if(jposSettings.SequenceIndex == 3)
					{
							tmpCashStatus = jNativeCommonPort.getCashDrawerStatus(10);
							jposSettings.setDrawerStatus(tmpCashStatus);
	
							// A pending OpenDrawer request fires only on a pass that reads drawer
							// status 0, and it is cleared right after, so each request opens the
							// drawer once.
							if(jposSettings.OpenDrawer && tmpCashStatus == 0)	{
								jNativeCommonPort.OpenDrawer(jposSettings.getPinNo(),
															 jposSettings.getPulseOnTime(),
															 jposSettings.getPulseOffTime());
								// Reads open until the next pass reads the drawer again.
								jposSettings.setDrawerStatus(1);
								jposSettings.OpenDrawer = false;
							}
					}	
				}catch (JNativeSharedPortException jspe) {
				}
	
   		    // Sleep for the status response time delay
			sleepForStatusInterval(statusTimeDelay);
		}
		// The port is checked in once, only after lifeTime turns false and the loop ends.
		jNativeCommonPortReferenceCounter.checkIn(jNativeCommonPort);
	}

	/**
	 * Uses the port that run checked out; any exception from the port call is rethrown as
	 * JPOS_E_NOSERVICE with the cause attached.
	 */
	protected synchronized void openDrawer() throws JposException
	{
		int tmpPrinterStatus = 0;		
		
		try {
			jNativeCommonPort.OpenDrawer(jposSettings.getPinNo(),
										 jposSettings.getPulseOnTime(),
										 jposSettings.getPulseOffTime());
			
			if (tmpPrinterStatus != 0) {
				// the device is failed to open cash drawer.
				throw new JposException(JposConst.JPOS_E_NOSERVICE, "(0)Cash Drawer Open Fail");
			}
		} catch (Exception exception) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "(1)Cash Drawer Open Fail", exception);
		}
	}

	public synchronized void setStatusTimeDelay(long interval)
	{
		// Can only shorten the delay: with 500 ms set, a call with 1000 keeps 500, and a call with
		// 100 sets 100; notifyAll lets a sleeping poll pick up the new value at once.
		this.statusTimeDelay = Math.min(this.statusTimeDelay, interval);
		notifyAll();
	}

	public void waitForFitStation(int minimumTime, long timeout)
		throws JposException
	{
		if (!doWaitForFitStation)
		{
			return;
		}
	}

	public void waitForStationPaperEmpty(int minimumTime, long timeout)
		throws JposException
	{
		if (!doWaitForFitStation)
		{
			return;
		}
	}

	public synchronized boolean getCoverOpen() { return coverOpen; }
	public synchronized boolean getJrnEmpty() { return jrnEmpty; }
	public synchronized boolean getJrnNearEnd() { return jrnNearEnd; }
	public synchronized boolean getRecEmpty() { return recEmpty; }
	public synchronized boolean getRecNearEnd() { return recNearEnd; }
	public synchronized boolean getSlpEmpty() { return slpEmpty; }
	public synchronized boolean getSlpNearEnd() { return slpNearEnd; }

	public synchronized boolean getDrawerOpened() { return drawerOpened; }
	/**
	 * notifyAll wakes waitForDrawerClose so it can check the flag again; it also ends the polling
	 * thread's current sleep.
	 */
	public synchronized void setDrawerOpened(boolean open) { drawerOpened = open; notifyAll(); }

	public synchronized int getPowerNotify() { return powerNotify; }
	public synchronized void setPowerNotify(int notify) { this.powerNotify = notify; }
	
	/**
	 * Waits at most 100 times for up to 10 s each, about 1000 s in all, and gives up when i
	 * reaches 100; any notifyAll on this object, not only setDrawerOpened, ends a wait early and
	 * the flag is checked again.
	 */
	public synchronized void waitForDrawerClose()
	{
		int i = 0;
		System.out.println("waitForDrawerClose start");
	
		while(getDrawerOpened())
		{
			try
			{
				System.out.println("Drawer is opened -----" + i + getDrawerOpened());
				if (i++ != 100)
				{
					wait(10000);
					System.out.println("Drawer is opened *****");		
				}
				else break;
			} 
			catch (Exception e)
			{
			}
		}
		System.out.println("waitForDrawerClose end");
	
	}
}
