/*
 * Polls a shared native port on a background thread, copying printer status codes into the shared
 * settings and tracking the cash drawer, and sends a drawer pulse when one is pending.
 * startServiceThread starts run, which checks the port out, reads printer status on each pass,
 * reads drawer status when SequenceIndex is 2 or 4, then sleeps for statusTimeDelay;
 * stopServiceThread clears lifeTime and joins, after which run checks the port back in.
 * setDrawerOpened(true) queues a pulse that a later pass sends, and waitForDrawerClose blocks on
 * this object's monitor until sleepForStatusInterval wakes it. openDrawer uses the port reference
 * that run assigns, so until run has checked the port out it fails with a JposException.
 */
package com.dravalor.jpos;

import com.dravalor.jpos.JNativePort.JNativeCommonPort;
import com.dravalor.jpos.JNativePort.JNativeCommonPortReferenceCounter;
import com.dravalor.jpos.JNativePort.JNativeSharedPortException;

import jpos.JposConst;
import jpos.JposException;

/**
 * Cash Drawer status control object
 */

public class CashStatusControl implements Runnable {

        private JposSettings jposSettings;
        /**
         * Printer condition flags, set only by the poll thread's status switch and read through
         * the synchronized getters.
         */
        private boolean coverOpen;
        private boolean jrnEmpty;
        private boolean jrnNearEnd;
        private boolean recEmpty;
        private boolean recNearEnd;
        private boolean slpEmpty;
        private boolean slpNearEnd;
        /**
         * True while a drawer pulse is queued; the poll thread clears it once the pulse is sent.
         */
        private boolean drawerOpened;
        /**
         * Last drawer reading copied by the poll, or 1 right after a pulse is sent; this, not the
         * settings object, is what getDrawerStatus returns.
         */
        private int reportedDrawerStatus;

        /**
         * Loop condition of run; cleared by stopServiceThread to end the thread.
         */
        private volatile boolean lifeTime;
        private Thread statusThread;

        private int powerNotify;
        protected int capPowerReporting;

        private CashEventControl cashEventControl;
        private DeviceClass deviceClass;
        private JNativeCommonPortReferenceCounter jNativeCommonPortReferenceCounter;
        private JNativeCommonPort jNativeCommonPort;
        private String portName;
        private String portSettings;
        /**
         * Poll interval in milliseconds passed to wait; setStatusTimeDelay can only lower it.
         */
        private long statusTimeDelay;
        private long statusTimeout;
        private boolean doWaitForFitStation;
        /**
         * Set from the os.name property; a name matching none of the branches leaves the default
         * 0, the same value as OS_WINDOWS_NT5.
         */
        private int os;

        private static final int OS_WINDOWS_NT5 = 0;
        private static final int OS_WINDOWS_NT4 = 1;
        private static final int OS_WINDOWS_9X  = 2;
        private static final int OS_LINUX       = 3;
        private static final int OS_MACOS_X     = 4;

        /**
         * Only stores its arguments and classifies the OS; the port is not opened and no thread
         * runs until startServiceThread.
         */
        public CashStatusControl(JposSettings jposSettings, CashEventControl cashEventControl, DeviceClass deviceClass, JNativeCommonPortReferenceCounter jNativeCommonPortReferenceCounter, String portName, String portSettings,long statusTimeDelay, long statusTimeout, boolean doWaitForFitStation) {
    		String osName = null;
    		this.jposSettings = jposSettings; 
        	this.cashEventControl = cashEventControl;
            this.deviceClass = deviceClass;
            this.jNativeCommonPortReferenceCounter = jNativeCommonPortReferenceCounter;
            this.portName = portName;
            this.portSettings = portSettings;
            this.statusTimeDelay = statusTimeDelay;
            this.statusTimeout = statusTimeout;
            this.doWaitForFitStation = doWaitForFitStation;
    		powerNotify = JposConst.JPOS_PN_DISABLED;

    		// Check Operating System Type
    		osName = System.getProperty("os.name");
    		if(osName.equals("Mac OS X")) {
    			os = OS_MACOS_X;
    		}
    		else if (osName.equals("Windows XP") || osName.equals("Windows 2000") ) {
    			os = OS_WINDOWS_NT5;
    		}
    		else if(osName.equals("Windows NT")) {
    			os = OS_WINDOWS_NT4;
    		}
    		else if(osName.equals("Windows Me") || osName.equals("Windows 98") || osName.equals("Windows 95")) {
    			os = OS_WINDOWS_9X;
    		}
    		else if(osName.equals("Linux")) {
    			os = OS_LINUX;
    		}

            lifeTime = false;
        }
        private synchronized boolean getLifeTime() {
                return lifeTime;
   	}

        /**
         * notifyAll wakes a poll thread sleeping in sleepForStatusInterval, so a stop does not
         * wait out the full interval.
         */
        private synchronized void setLifeTime(boolean lifeTime) {
                this.lifeTime = lifeTime;
                notifyAll();
   	}

    	/**
    	 * Each call creates and starts a new polling thread running run.
    	 */
    	protected synchronized void startServiceThread() {
                setLifeTime(true);
                statusThread = new Thread(this);
                statusThread.start();
    	}

    	/**
    	 * join returns only after run has left its loop and checked the port back in.
    	 */
    	protected void stopServiceThread() {
                setLifeTime(false);
                try {
                        statusThread.join();
                } catch (InterruptedException e) {
        	        // do nothing
                }
	}

    	private synchronized void sleepForStatusInterval(long interval) {
                // Wakes waitForDrawerClose once the drawer reads closed with no pulse pending, so
                // its pass count still counts 10 s waits.
                if (!drawerOpened && reportedDrawerStatus != 1)
                        notifyAll();
                try {
                        // wait releases the monitor, so getters, openDrawer and setDrawerOpened
                        // can run during the sleep; setStatusTimeDelay and setLifeTime cut it
                        // short with notifyAll.
                        wait(interval);
                } catch (Exception e) {
                        // do nothing
                }
    	}
        public void run() {
                int status = 0;
                // Starts at no status code, so the first reading always counts as a change.
                int lastPrinterStatus = -1;
                int drawerStatus = 0;

                try {
                        // The port is checked out for the life of the thread and checked in when it
                        // ends. openDrawer uses this same reference, and only this method assigns it.
                        jNativeCommonPort = jNativeCommonPortReferenceCounter.checkOut();
                } catch (JNativeSharedPortException e) {
        	        // do nothing
                }

                // An exception from the port skips the rest of a pass, but the sleep below still
                // runs, so a lost port is retried every statusTimeDelay.
                while (getLifeTime() == true) {
                        boolean statusChanged = false;

                        try {
                                // A checkout that failed is tried again on each pass, until the port opens.
                                if (jNativeCommonPort == null)
                                        jNativeCommonPort = jNativeCommonPortReferenceCounter.checkOut();
                                if (jNativeCommonPort == null)
                                        throw new JNativeSharedPortException("Port not checked out", JNativeSharedPortException.PORT_NOT_OPENED);
                                // Ask printer status.
                                status =jNativeCommonPort.getPrinterStatus(10);
                                // This flag is used to verify the status.
                                statusChanged = lastPrinterStatus!=status?true:false;

                                if (lastPrinterStatus != status) {
                                        lastPrinterStatus = status;
                                }

                                // Only codes 0, 1, 2, 4 and 8 change state, and only on a change;
                                // any other code leaves the previous values in place.
                                switch(status) {
                                        // Code 0 is the only case that clears coverOpen and
                                        // recEmpty, so going from 1 straight to 2 leaves coverOpen
                                        // true alongside recEmpty.
                                        case 0:
                                                if(statusChanged) {
                                                        coverOpen = false;
                                                        recEmpty = false;
                                                        jposSettings.PrinterStatus = 0;
                                                }
                                                break;
                                        case 1:
                                                if(statusChanged) {
                                                	// ASB 모드 설정시 이벤트 발생을 생각하지 않고, 강제로 속성값만 정의
                                                	jposSettings.m_BitmapCtrl[0] =0;
                                                	jposSettings.m_BitmapCtrl[1] =0;
                                                	coverOpen = true;
                                                	jposSettings.PrinterStatus = 1;
                                                }
                                                break;
                                        case 2:
                                                if(statusChanged) {
                                                	jposSettings.m_BitmapCtrl[0] =0;
                                                	jposSettings.m_BitmapCtrl[1] =0;
                                                	recEmpty = true;
                                                	jposSettings.PrinterStatus = 2;
                                                }
                                                break;
                                        case 4:
                                                if(statusChanged) {
                                                	jposSettings.m_BitmapCtrl[0] = 0;
                                                	jposSettings.m_BitmapCtrl[1] = 0;
                                                	jposSettings.PrinterStatus = 4;
                                                }
                                                break;
                                        case 8:
                                                if(statusChanged) {
                                                	jposSettings.m_BitmapCtrl[0] = 0;
                                                	jposSettings.m_BitmapCtrl[1] = 0;
                                                	jposSettings.PrinterStatus = 8;
                                                }
                                                break;
                                        default:
                                                break;
                                }

                                // Ask cash drawer status
                                if(jposSettings.SequenceIndex == 2 || jposSettings.SequenceIndex == 4) {
                                        // Outside sequences 2 and 4 the drawer is not read, and
                                        // drawerStatus keeps its last value, which starts at 0.
                                        drawerStatus = jNativeCommonPort.getCashDrawerStatus(10);
                                        jposSettings.setDrawerStatus(drawerStatus);
                                }
                                // Copied before the pulse check so getDrawerStatus shows the
                                // reading taken on this pass.
                                reportedDrawerStatus = drawerStatus;
				// A drawer open is pending: send the drawer pulse
				if(drawerOpened && drawerStatus == 0){
					try{
						jNativeCommonPort.OpenDrawer(jposSettings.getPinNo(),
													 jposSettings.getPulseOnTime(),
													 jposSettings.getPulseOffTime());

						drawerOpened = false;
						// Reports 1 until the next pass overwrites reportedDrawerStatus with the value read.
						reportedDrawerStatus = 1;
						// The pass then sleeps a second time for statusTimeDelay, so the next
						// reading comes at least 500 ms plus the delay later.
						sleepForStatusInterval(500);
					}catch(Exception e) { }
				}
			} catch (JNativeSharedPortException e) {

			}
                        sleepForStatusInterval(statusTimeDelay);
                      }
                // Runs once the loop ends; if no checkout ever succeeded, the reference handed
                // back is null.
                jNativeCommonPortReferenceCounter.checkIn(jNativeCommonPort);
  	}
	
	// Sends the drawer kick pulse
	protected synchronized void openDrawer() throws JposException {

        boolean failed = false;

		try {
			jNativeCommonPort.OpenDrawer(jposSettings.getPinNo(),
										 jposSettings.getPulseOnTime(),
										 jposSettings.getPulseOffTime());

                        if(failed) { throw new JposException(JposConst.JPOS_E_NOSERVICE, "(0)Cash Drawer Open Fail"); }
                } catch (Exception e) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "(1)Cash Drawer Open Fail", e);
		}
	}
	
	/**
	 * For example, with 1000 set first, a call with 500 gives 500, and a later call with 2000
	 * leaves it at 500; notifyAll ends the current sleep early.
	 */
	public synchronized void setStatusTimeDelay(long timeDelay) {
                // Set minimum of original value and the new value.
                statusTimeDelay = Math.min(statusTimeDelay, timeDelay);
                notifyAll();
	}

	public void waitForFitStation(int station, long timeout) throws JposException {
                if(!doWaitForFitStation) {
                	return;
                }
	}

	public void waitForStationPaperEmpty(int station, long timeout) throws JposException {
                if(!doWaitForFitStation) {
                        return;
                }
	}

	public synchronized boolean getCoverOpen() {
                return coverOpen;
	}

	public synchronized boolean getJrnEmpty() {
                return jrnEmpty;
	}

  	public synchronized boolean getJrnNearEnd() {
                return jrnNearEnd;
	}

	public synchronized boolean getRecEmpty() {
                return recEmpty;
	}

	public synchronized boolean getRecNearEnd() {
                return recNearEnd;
	}

	public synchronized boolean getSlpEmpty() {
                return slpEmpty;
	}

	public synchronized boolean getSlpNearEnd() {
                return slpNearEnd;
	}

    public synchronized boolean getDrawerOpened() {
                        return drawerOpened;
	}

   	/**
   	 * Returns 1 right after a pulse until the next pass stores the drawer reading again.
   	 */
   	public synchronized int getDrawerStatus() {
                        return reportedDrawerStatus;
	}

    /**
     * Setting true queues a pulse that the poll thread sends once the drawer reads 0.
     */
    public synchronized void setDrawerOpened(boolean drawerOpened) {
                        this.drawerOpened = drawerOpened;
	}

	public synchronized int getPowerNotify() {
                return powerNotify;
	}

	public synchronized void setPowerNotify(int powerNotify) {
                this.powerNotify = powerNotify;
	}

	/**
	 * Waits while a pulse is pending or the drawer reads open. The poller notifies on each pass.
	 */
	public synchronized void waitForDrawerClose() {
                // At most 20 waits of up to 10 s each, about 200 s in all; any notifyAll,
                // including one from setStatusTimeDelay, also ends a wait and uses up one of the
                // 20.
                int waitCount = 0;
                while((getDrawerOpened() || getDrawerStatus() == 1) && waitCount++ != 20) {
                	try {
                        	wait(10000);
                	}catch(Exception e){ }
      	         }
	}
}
//vim: expandtab sw=4 ts=4
