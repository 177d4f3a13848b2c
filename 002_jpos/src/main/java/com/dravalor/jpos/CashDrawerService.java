/*
 * Acts as a JavaPOS cash drawer service with no device link of its own. open builds a
 * POSPrinterService from the shared JposSettings and opens it. Enabling, event freezing, state,
 * power, claim, release, close and drawer calls are then forwarded to that printer service.
 * Because the printer service is created only in open, any forwarding method called before open
 * throws NullPointerException.
 */
package com.dravalor.jpos;

import jpos.JposConst;
import jpos.JposException;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.CashDrawerService12;
import jpos.services.CashDrawerService13;
import jpos.services.CashDrawerService14;
import jpos.services.CashDrawerService15;
import jpos.services.CashDrawerService16;
import jpos.services.CashDrawerService17;
import jpos.services.CashDrawerService18;
import jpos.services.EventCallbacks;

public class CashDrawerService implements JposServiceInstance, BaseService,
		CashDrawerService12, CashDrawerService13, CashDrawerService14,
		CashDrawerService15, CashDrawerService16, CashDrawerService17,
		CashDrawerService18, JposConst {

	/**
	 * Created anew by each open call and null until the first one.
	 */
	private POSPrinterService posPrinterService;

	private JposSettings jposSettings;

	/**
	 * Tracks this service's own claim. It is set only after both the printer claim and the
	 * settings check in claim succeed, and cleared by open, close and release.
	 */
	private boolean claimed;

	@SuppressWarnings("unused")
	private String logicalName;

	private String deviceServiceDescription = "JPOS CashDrawer Service - CashDrawerService14";

	private int deviceServiceVersion = 1004013;

	private String physicalDeviceDescription;

	private String physicalDeviceName;

	/**
	 * Copies the physical device name and description once, so later changes in the settings are
	 * not seen by their getters.
	 */
	public CashDrawerService(final JposSettings jposSettings) {
		this.jposSettings = jposSettings;
		this.physicalDeviceName = this.jposSettings
				.getPhysicalDeviceName();
		this.physicalDeviceDescription = this.jposSettings
				.getPhysicalDeviceDescription();
	}

	@Override
	public void deleteInstance() throws JposException {

	}

	/**
	 * No health check is run, because checkHealth is empty, so this text is always empty.
	 */
	public String getCheckHealthText() throws JposException {
		return new String("");
	}

	public synchronized boolean getClaimed() throws JposException {
		return claimed;
	}

	public synchronized boolean getDeviceEnabled() throws JposException {
		return posPrinterService.getDeviceEnabled();
	}

	public synchronized void setDeviceEnabled(final boolean propertyValue)
			throws JposException {
		posPrinterService.setDeviceEnabled(propertyValue);
	}

	public String getDeviceServiceDescription() throws JposException {
		return deviceServiceDescription;
	}

	public int getDeviceServiceVersion() throws JposException {
		return deviceServiceVersion;
	}

	public synchronized boolean getFreezeEvents() throws JposException {
		return posPrinterService.getFreezeEvents();
	}

	public synchronized void setFreezeEvents(final boolean b)
			throws JposException {
		posPrinterService.setFreezeEvents(b);
	}

	public String getPhysicalDeviceDescription() throws JposException {
		return physicalDeviceDescription;
	}

	public String getPhysicalDeviceName() throws JposException {
		return physicalDeviceName;
	}

	public synchronized int getState() throws JposException {
		return posPrinterService.getState();
	}

	/**
	 * Claims the printer first, then requires the settings to report the cash drawer as claimed.
	 * If they do not, JPOS_E_NOSERVICE is thrown and claimed keeps its previous value.
	 */
	public void claim(final int timeout) throws JposException {
		posPrinterService.claim(timeout);
		if (!jposSettings.getCDSClaimed())
			throw new JposException(JPOS_E_NOSERVICE,
					"Can not open the communications port.");
		claimed = true;

	}

	/**
	 * If the printer close throws, claimed is left as it was.
	 */
	public synchronized void close() throws JposException {
		posPrinterService.close();
		claimed = false;
	}

	public synchronized void checkHealth(final int level) throws JposException {
	}

	public void directIO(final int command, final int[] data,
			final Object object) throws JposException {
	}

	/**
	 * Each call replaces any earlier printer service with a new one built from the same settings,
	 * and clears the claim flag only after the printer opens without error.
	 */
	public synchronized void open(final String logicalName,
			final EventCallbacks eventCb) throws JposException {
		this.logicalName = logicalName;
		posPrinterService = new POSPrinterService(jposSettings, true);
		posPrinterService.open(logicalName, eventCb);

		claimed = false;

	}

	/**
	 * notifyAll wakes any thread waiting on this service's monitor once the claim is dropped.
	 */
	public synchronized void release() throws JposException {
		posPrinterService.release();
		claimed = false;
		this.notifyAll();
	}

	public synchronized boolean getDrawerOpened() throws JposException {
		return posPrinterService.getDrawerOpened();
	}

	public synchronized void openDrawer() throws JposException {
		posPrinterService.openDrawer();
	}

	/**
	 * Waiting is done entirely by the printer service; the beep timeout, frequency, duration and
	 * delay arguments are not used.
	 */
	public synchronized void waitForDrawerClose(
			final int beepTimeout, final int beepFrequency,
			final int beepDuration, final int beepDelay) throws JposException {
		posPrinterService.waitForDrawerClose();
	}
	public int getCapPowerReporting() throws JposException {
		return posPrinterService.getCapPowerReporting();
	}

	/**
	 * Statistics are not supported: both capability flags report false, and the reset, retrieve
	 * and update methods do nothing.
	 */
	public boolean getCapStatisticsReporting() throws JposException {
		return false;
	}

	public boolean getCapUpdateStatistics() throws JposException {
		return false;
	}

	public synchronized void resetStatistics(
			final String statisticsBuffer) throws JposException {
	}

	public synchronized void retrieveStatistics(
			final String[] statisticsBuffer) throws JposException {

	}

	public synchronized void updateStatistics(
			final String statisticsBuffer) throws JposException {
	}

	/**
	 * Drawer status capabilities report false, although getDrawerOpened still forwards to the
	 * printer service.
	 */
	public boolean getCapStatusMultiDrawerDetect() throws JposException {
		return false;
	}

	public boolean getCapStatus() throws JposException {
		return false;
	}

	public synchronized int getPowerNotify() throws JposException {
		return posPrinterService.getPowerNotify();
	}

	public synchronized void setPowerNotify(final int powerNotification)
			throws JposException {

		posPrinterService.setPowerNotify(powerNotification);
	}

	public synchronized int getPowerState() throws JposException {
		return posPrinterService.getPowerState();
	}
	



}
