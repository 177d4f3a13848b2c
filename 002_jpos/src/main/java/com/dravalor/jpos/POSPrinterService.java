/*
 * Implements a JavaPOS POS printer service that can also act as the cash drawer service, with both
 * driving one native port taken from a shared reference counter. open loads a device class by name
 * and builds this category's event and status controls. claim, setDeviceEnabled, release and close
 * then update the shared JposSettings flags, SequenceIndex and PortUsageCount, so a printer
 * instance and a drawer instance can work side by side on one settings object. printNormal,
 * printBarCode, printBitmap and cutPaper turn their arguments into command bytes and either write
 * them at once or, while nTransactionStatus is PTR_TP_TRANSACTION, queue them in
 * vTransactionVector. transactionPrint and printTransactionData later send the queued entries,
 * expanding bitmap markers with images stored by setBitmap. Most property getters read
 * deviceClass, which open creates.
 */
package com.dravalor.jpos;

import com.dravalor.jpos.JNativePort.JNativeCommonPort;
import com.dravalor.jpos.JNativePort.JNativeCommonPortReferenceCounter;
import com.dravalor.jpos.JNativePort.JNativeSharedPort;
import com.dravalor.jpos.JNativePort.JNativeSharedPortException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;
import jpos.services.POSPrinterService12;
import jpos.services.POSPrinterService13;
import jpos.services.POSPrinterService14;
import jpos.services.POSPrinterService15;
import jpos.services.POSPrinterService16;
import jpos.services.POSPrinterService17;
import jpos.services.POSPrinterService18;
import java.awt.Image;

public class POSPrinterService implements POSPrinterService12 , 
										   POSPrinterService13 , 
										   POSPrinterService14, 
									   POSPrinterService15 ,
									   POSPrinterService16 ,
									   POSPrinterService17 ,
									   POSPrinterService18 , 
									   POSPrinterConst, JposConst,
									   JposServiceInstance,BaseService
{


	/**
	 * Pairs a size with a buffer and charges it to the enclosing service: building one adds nSize
	 * to that service's nTransactionCounter and increments its nLF, so each instance counts toward
	 * the running transaction totals. Being an inner class, it can only be created through an
	 * existing POSPrinterService instance.
	 */
	public class TransactionHandling 
	{
		ByteBuffer tempBuffer = null;
		
		int nSize;
		public TransactionHandling(int nSize, ByteBuffer tempBuffer) 
		{
			
			this.nSize = nSize;
			this.tempBuffer = tempBuffer;
			// These are fields of the enclosing service. clearOutput, a new transaction and a
			// completed flush set the counter back to zero, so the total covers only the current
			// transaction.
			nTransactionCounter = nTransactionCounter + nSize;
			nLF++;
		}
		
		public ByteBuffer getBuffer() 
		{
			return tempBuffer;
		}
	}
	

	/**
	 * Settings object shared with the other category's service on the same port. It carries the
	 * opened, claimed and enabled flags for printer and drawer, SequenceIndex, PortUsageCount,
	 * PrinterStatus, the output ID and the two stored bitmap slots, so changes made here are seen
	 * by both services.
	 */
	private JposSettings jposSettings;
 	/**
 	 * Created by reflection in open. Nearly every capability, line-layout and character-set getter
 	 * reads it, and so does encodedLength.
 	 */
 	private DeviceClass deviceClass = null;  	 

	/**
	 * Handed to the event controls when open creates them.
	 */
	private long errorResponseTimeout;

	/**
	 * Callbacks received in open and passed to this category's event control.
	 */
	private EventCallbacks eventCallbacks;
	
	/**
	 * Both are read from settings in the constructor and passed to the status controls in open.
	 * waitForDrawerClose also uses statusTimeDelay as the wait period between drawer checks when
	 * SequenceIndex is 3.
	 */
	private long statusTimeDelay;
	private long statusTimeout;

	/**
	 * Copied from settings at construction and passed to the status controls. When open looks up
	 * the shared port, it reads the name and settings again from jposSettings rather than from
	 * these fields.
	 */
	private String portName;
	private String portSettings;



	/**
	 * Returned as they are by getCapStatisticsReporting and getCapUpdateStatistics.
	 * getMapCharacterSet returns bMapCharacterSet, and setMapCharacterSet leaves it unchanged.
	 */
	protected boolean m_bCapStatisticsReporting;
	protected boolean m_bCapUpdateStatistics;
	protected boolean bMapCharacterSet;
	
	
 
	/**
	 * Scratch buffer that printBarCode rebuilds on each call. In the header path it collects the
	 * four setting commands and the print command before getData reads them back as one array.
	 */
	protected ByteBuffer byteBuffer;
	/**
	 * Length of the data most recently handled by printBarCode, printImmediate or printNormal. The
	 * type 80 and 82 bar code paths pass it as the byte count of the data write, so it must equal
	 * the encoded array length there.
	 */
	protected int inputDatasize;
	/**
	 * Parser that printImmediate and printBitmap use to turn text into bytes. printNormal asks it
	 * for the command bytes of each parsed escape sequence through
	 * CheckCommandAndGetPrinterCommand.
	 */
	protected ParseData parseData;
	protected ByteBuffer commonBuffer;      
	
	/**
	 * Queue of byte arrays built while a transaction is open. transactionPrint or
	 * printTransactionData writes each entry as one unit, and clearOutput empties the queue
	 * without sending anything.
	 */
	protected Vector vTransactionVector;
	
	protected byte[] asbMessage;
	protected byte logoLocation;
	protected byte[] asbCheckResults;
	
	protected byte[] directIODataRecd;
	protected byte[] parseOutput;
	protected byte[] lastByte;
	
	protected String[] checkHealthStringArray = new String[23];
	
	
	/**
	 * Port handle taken from the shared reference counter in open and used for every write, claim
	 * and release. close hands the reference back and nulls both fields only when this is the last
	 * open use of the port.
	 */
	protected JNativeCommonPort jNativeCommonPort;
	protected JNativeCommonPortReferenceCounter jNativeCommonPortReferenceCounter;
	protected JNativeCommonPort RealjNativeCommonPort;
	protected JNativeCommonPortReferenceCounter RealjNativeCommonPortReferenceCounter;

	
	/**
	 * Printer-side controls, created in open only when this instance is not the cash drawer
	 * service. setDeviceEnabled starts and stops their threads, and getCoverOpen, getRecEmpty and
	 * getRecNearEnd read the status control.
	 */
	protected StatusControl statusControl;
	protected EventControl eventControl;

	/**
	 * Drawer-side controls, created in open only for the cash drawer service. openDrawer and
	 * waitForDrawerClose use the status control for SequenceIndex 2 and 4.
	 */
	protected CashStatusControl cashStatusControl;
	protected CashEventControl cashEventControl;
	

	/**
	 * Image loaders recreated on every printBitmap and setBitmap call. setBitmap and the Thermal
	 * branch of printBitmap use JaiImage; the other printBitmap branch uses bitImage.
	 */
	protected BMP bitImage;
	protected DRAVALORImage JaiImage;
	
	protected long timeout;

	/**
	 * Set by transactionPrint to PTR_TP_TRANSACTION or PTR_TP_NORMAL; open sets it to 0 for the
	 * printer. While it equals PTR_TP_TRANSACTION, every print path queues its bytes instead of
	 * writing them.
	 */
	protected int nTransactionStatus;
	
	/**
	 * Running total that TransactionHandling adds to. A new transaction, clearOutput and a
	 * completed flush reset it to zero.
	 */
	protected int nTransactionCounter;
	protected int nLF;
	
	/**
	 * Station passed when a transaction starts; it is set back to 0 when transactionPrint ends the
	 * transaction.
	 */
	protected int nTransactionStation;
	/**
	 * Set by setAsyncMode. In the print methods the asynchronous and synchronous branches send the
	 * same bytes and both queue an output-complete event. In transactionPrint the flag decides
	 * whether any event is queued for a flush.
	 */
	protected boolean asyncMode;
	
	/**
	 * Message bundles loaded in the constructor for the default locale. Their keys, such as
	 * NotClaimed, NotEnabled, BadParameter and NoStation, supply exception texts.
	 */
	protected ResourceBundle strResources;
	protected ResourceBundle ptrResources;    




	/**
	 * Fixed at construction. When true, this instance is the cash drawer service, which changes
	 * the flags, controls and SequenceIndex values that open, claim, setDeviceEnabled, release and
	 * close touch.
	 */
	protected boolean cashDrawerServiceProvider;

	/**
	 * Passed to both kinds of status control when open creates them.
	 */
	private boolean doWaitForFitStation;

	private static final int SOBJECT_VERSION = 1004013;

	private String logicalDeviceName;
	private String checkHealthText;
	private boolean claimed;
	private boolean deviceEnabled;
	private String deviceServiceDescription;
	private String physicalDeviceDescription;
	private String physicalDeviceName;
	/**
	 * Text stored by setLogo for the top and bottom positions. printNormal substitutes it into the
	 * data before encoding, so the logo text is encoded along with the rest.
	 */
	private String topLogo;
	private String bottomLogo;

     


	/**
	 * Creates the printer variant, with the cash drawer flag set to false.
	 */
	protected POSPrinterService(JposSettings jposSettings)   
	{
		this(jposSettings,false);      
	}

	/**
	 * Copies names and port parameters from the settings, creates the parser, the transaction
	 * queue and the message bundles. For the printer only, it also allocates the two-slot bitmap
	 * arrays and builds the marker strings from the settings' byte arrays.
	 */
	protected POSPrinterService(JposSettings jposSettings, boolean cashDrawerServiceProvider)
	{
		this.jposSettings = jposSettings;
		// These values are copied once. Later changes to the settings object do not reach these
		// fields.
		logicalDeviceName = this.jposSettings.getLogicalDeviceName();
		physicalDeviceDescription = this.jposSettings.getPhysicalDeviceDescription();
		physicalDeviceName = this.jposSettings.getPhysicalDeviceName();
		portName = this.jposSettings.getPortName();
		portSettings = this.jposSettings.getPortSettings();
		statusTimeDelay = this.jposSettings.getStatusTimeDelay();
		statusTimeout = this.jposSettings.getStatusTimeDelay();

		this.cashDrawerServiceProvider = cashDrawerServiceProvider;

		parseData = new ParseData();
		vTransactionVector = new Vector();
		
		// getBundle resolves both bundles now, so a missing bundle makes construction fail with a
		// MissingResourceException instead of failing later when a message is needed.
		strResources = ResourceBundle.getBundle("com.dravalor.jpos.BaseResources", Locale.getDefault());
		ptrResources = ResourceBundle.getBundle("com.dravalor.jpos.POSPrinterResources", Locale.getDefault());
		

		// Only the printer variant resets the bitmap slots. Building a drawer service on settings
		// a printer already uses leaves that printer's stored images in place. Index 0 of each
		// two-entry array holds bitmap number 1 and index 1 holds number 2, as setBitmap stores
		// them.
		if (!cashDrawerServiceProvider) 
		{
			this.jposSettings.m_BitmapDataSize = new int[2];
			this.jposSettings.m_BitmapFilename1 = null;
			this.jposSettings.m_BitmapFilename2 = null;
			this.jposSettings.m_BitmapStation = new int[2];
			this.jposSettings.m_BitmapWidth = new int[2];
			this.jposSettings.m_BitmapAlignment = new int[2];
			this.jposSettings.m_BitmapQuality = new boolean[2];
			this.jposSettings.m_BitmapCtrl = new int[2];
			// new String(byte[]) decodes with the platform default charset. printNormal,
			// transactionPrint and printTransactionData search text for these marker strings, so
			// their characters must match what callers put in the data.
			this.jposSettings.SetBitmapStr1 = new String(this.jposSettings.m_DownImage1);
			this.jposSettings.SetBitmapStr2 = new String(this.jposSettings.m_DownImage2);
			this.jposSettings.EscCommandStr = new String(this.jposSettings.m_ESCCMD);
			this.jposSettings.NormalTimesStr = new String(this.jposSettings.m_NormalTimes);		
			this.jposSettings.DoubleWidthStr = new String(this.jposSettings.m_DoubleWidth);		
			this.jposSettings.DoubleHeightStr = new String(this.jposSettings.m_DoubleHeight);		
			this.jposSettings.QuadTimesStr = new String(this.jposSettings.m_QuadTimes);		
			this.jposSettings.Code128A = new String(this.jposSettings.m_Code128A);		
			this.jposSettings.Code128B = new String(this.jposSettings.m_Code128B);		
			this.jposSettings.Code128C = new String(this.jposSettings.m_Code128C);		

			
		}
		

	}

	public void deleteInstance() throws JposException
	{

	}

	/**
	 * checkHealth stores its result here, and getCheckHealthText returns it.
	 */
	protected void setCheckHealthText(String checkHealthText)
	{
		this.checkHealthText = checkHealthText;
	}

	public synchronized String getCheckHealthText() throws JposException
	{
		return checkHealthText;
	}

	public synchronized boolean getClaimed() throws JposException
	{
		return claimed;
	}

	public int  getDeviceServiceVersion() throws JposException
	{
		return SOBJECT_VERSION;	
	}

	public synchronized boolean getDeviceEnabled() throws JposException
	{
		return deviceEnabled;	
	}



	/**
	 * Enabling starts this category's event and status threads if the service is not yet enabled,
	 * and sets the category's enabled flag in settings. Disabling chooses the threads to stop from
	 * SequenceIndex, which records which services hold the port.
	 */
	public synchronized void setDeviceEnabled(boolean enable) throws JposException
	{

		if(enable)
		{
			if(!cashDrawerServiceProvider)
			{

				if(!jposSettings.getPRTClaimed())
				{


				}
			}
			if(cashDrawerServiceProvider)
			{

				if(!jposSettings.getCDSClaimed())
				{


				}
			}

			// Each service starts its own threads when it is not enabled yet. If it already is,
			// only this category's flag is set again and no threads are started here.
			if (!deviceEnabled) 
			{

				if(!cashDrawerServiceProvider)
				{
					deviceEnabled = true;				
					eventControl.startServiceThread();

					statusControl.startServiceThread();
					jposSettings.setPRTEnabled(true);

				}

				if(cashDrawerServiceProvider)
				{
					deviceEnabled = true;
					cashEventControl.startServiceThread();

					cashStatusControl.startServiceThread();
					jposSettings.setCDSEnabled(true);

				}


			}
			else
			{
				if(!cashDrawerServiceProvider)
					jposSettings.setPRTEnabled(true);
				if(cashDrawerServiceProvider)
					jposSettings.setCDSEnabled(true);					

			}


		}
		else
		{

			// SequenceIndex tells which services were opened on the shared port and in which order;
			// disabling leaves it as it is, and each service stops only the threads it started.
			switch(jposSettings.SequenceIndex)
			{
 			// Index 0 means no service holds the port, so nothing is stopped and deviceEnabled
 			// stays as it is.
 			case 0:
			break;
			// Index 1 is the printer alone on the port, so the printer's controls are stopped
			// whichever instance calls this.
			case 1:
				jposSettings.setPRTEnabled(false);
				deviceEnabled = false;
				eventControl.stopServiceThread();
				statusControl.stopServiceThread();
				jposSettings.setPRTEnabled(false);
			break;
			// Index 2 is the drawer alone, so the cash controls are stopped.
			case 2:
				jposSettings.setCDSEnabled(false);
				deviceEnabled = false;
				cashEventControl.stopServiceThread();
				cashStatusControl.stopServiceThread();
				jposSettings.setCDSEnabled(false);								
			break;
			// With both services open, each one stops its own threads and clears its own flag.
			case 3:
			case 4:

					if(!cashDrawerServiceProvider)
					{
						jposSettings.setPRTEnabled(false);
						deviceEnabled = false;
						eventControl.stopServiceThread();
						statusControl.stopServiceThread();
						jposSettings.setPRTEnabled(false);
					}
					if(cashDrawerServiceProvider)
					{
						jposSettings.setCDSEnabled(false);
						deviceEnabled = false;
						cashEventControl.stopServiceThread();
						cashStatusControl.stopServiceThread();
					}
			break;
			}
		}
			






	}

	public String getDeviceServiceDescription() throws JposException
	{
		return deviceServiceDescription;
	}

	/**
	 * Freeze state lives in the printer's event control created by open.
	 */
	public synchronized boolean getFreezeEvents() throws JposException
	{
		return eventControl.getFreezeEvents();
	}

	public synchronized void   setFreezeEvents(boolean freeze) throws JposException
	{
		eventControl.setFreezeEvents(freeze);
	}

	public synchronized int  getOutputID() throws JposException 
	{
		return jposSettings.getOutputID();
	}


	public String getPhysicalDeviceDescription() throws JposException
	{
		return physicalDeviceDescription; 
	}

	public String getPhysicalDeviceName() throws JposException
	{
		return physicalDeviceName; 
	}


	/**
	 * JPOS_PN_ENABLED is returned whatever was passed to setPowerNotify.
	 */
	public synchronized int  getPowerNotify() throws JposException
	{    		return JPOS_PN_ENABLED;
	}

	/**
	 * While enabled, any change is refused. Otherwise the call returns without storing the value.
	 */
	public synchronized void setPowerNotify(int notify) throws JposException
	{
		if (deviceEnabled) 
		{
			throw new JposException(JPOS_E_ILLEGAL); 
		}
	}

	public int getCapPowerReporting() throws JposException
	{
		return JPOS_PR_NONE;
	}

// gives the current power state of the device
	public synchronized int  getPowerState() throws JposException
	{
		// Both branches return JPOS_PS_ONLINE, so the result does not depend on deviceEnabled.
		if(!deviceEnabled) 
			return JPOS_PS_ONLINE;

		return JPOS_PS_ONLINE;
	}

// Gives the current JavaPOS State
	public synchronized int  getState() throws JposException
	{
		return  JPOS_S_IDLE;
	}
 	public synchronized void checkHealth(int level) throws JposException
	{
		// Every level asks the printer's status through the port. Ready, or only near the paper
		// end, gives the level's success text; any other status or a port failure its failure text.
		if (!getClaimed())
			throw new JposException(JPOS_E_NOTCLAIMED, strResources.getString("NotClaimed"));
		if (!getDeviceEnabled())
			throw new JposException(JPOS_E_DISABLED, strResources.getString("NotEnabled"));
		int successCode;
		// An unknown level throws with the BadCheckHealthLevel text before the port is queried.
		switch (level)
		{
		case JPOS_CH_INTERNAL:
			successCode = 2;
			break;
		case JPOS_CH_EXTERNAL:
			successCode = 4;
			break;
		case JPOS_CH_INTERACTIVE:
			successCode = 6;
			break;
		default:
			throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("BadCheckHealthLevel"));
		}
		int status;
		try {
			// A JNativeSharedPortException becomes status -1, which the test below counts as a
			// failure rather than rethrowing, so checkHealth reports a port fault through its
			// text.
			status = jNativeCommonPort.getPrinterStatus(10);
		} catch (JNativeSharedPortException e) {
			status = -1;
		}
		// The failure code follows each success code in POSPrinterException's list.
		int code = (status == 0 || status == 16) ? successCode : successCode + 1;
		// For example, JPOS_CH_EXTERNAL sets successCode 4. Status 16 keeps code 4, while status 3
		// or a port exception (status -1) gives code 5. The text is stored, not returned, and
		// callers read it with getCheckHealthText.
		setCheckHealthText(new POSPrinterException(code).getErrorDescription());
	}


	/**
	 * Claims the shared native port when neither category holds a claim. The second argument is
	 * true for the Thermal class, and the result must be 0. If the other category already holds a
	 * claim, only the flags change and no native call is made, so claimTimeout is not used.
	 */
	public synchronized void claim(int claimTimeout) throws JposException
	{


		// 0 is the success value, so it also stands when no native claim is made.
		long result = 0;
		// The native port is claimed only when neither printer nor drawer holds a claim. Otherwise
		// the else branch sets this category's flag and this service's claim but not the port.
		if ((!jposSettings.getPRTClaimed()) &&(!jposSettings.getCDSClaimed()))
		{
			// Printer path, taken only while this printer service is not yet claimed.
			if ((!cashDrawerServiceProvider)&& (!claimed)) 
			{	


		    	try 
				{
					// The category flag is set before the port call so the other service sees it
					// at once. The catch and the non-zero result check below clear it again.
					if(!cashDrawerServiceProvider)
						jposSettings.setPRTClaimed(true);
					if(cashDrawerServiceProvider)
						jposSettings.setCDSClaimed(true);



					// Only the class name Thermal passes true to the native claim; every other
					// class passes false.
					if(jposSettings.getDeviceClassName().equals("Thermal"))
					{						
					       result = jNativeCommonPort.claim(claimTimeout, true); 	
					}
					else
					{
				    	   result = jNativeCommonPort.claim(claimTimeout, false); 
					}

					claimed = true;
					
			    		
				} 

				catch (JNativeSharedPortException e) 
				{
					System.out.println("claim : JNativeSharedPortException");
					jposSettings.setPRTClaimed(false);
					throw new JposException(JPOS_E_NOSERVICE,"Can not open the communications port.", e);
				}

				// A non-zero claim result counts as failure. The category's claimed and opened
				// flags are cleared, claimed goes back to false and JPOS_E_NOSERVICE is thrown, so
				// a later claim starts again from the unclaimed path.
				if(result != 0)
				{
					if(!cashDrawerServiceProvider)
					{
						jposSettings.setPRTClaimed(false);
						jposSettings.setPRTOpened(false);
				    }		
					if(cashDrawerServiceProvider)
					{
						jposSettings.setCDSClaimed(false);
						jposSettings.setCDSOpened(false);
					}

					claimed = false;
					throw new JposException(JPOS_E_NOSERVICE,"Can not open the communications port.");

				}

 			}
			// Drawer path. It mirrors the printer path and is entered only by the cash drawer
			// service.
			if (cashDrawerServiceProvider) 
			{

				if(!claimed)
				{
			    	try 
					{
						if(!cashDrawerServiceProvider)
							jposSettings.setPRTClaimed(true);
						if(cashDrawerServiceProvider)
							jposSettings.setCDSClaimed(true);
												

						if(jposSettings.getDeviceClassName().equals("Thermal"))
						{
					       result = jNativeCommonPort.claim(claimTimeout, true); 
						}
						else
						{
				    	   result = jNativeCommonPort.claim(claimTimeout, false); 
						}
						claimed = true;
			    	} 

					catch (JNativeSharedPortException e) 
					{
						jposSettings.setCDSClaimed(false);
						throw new JposException(JPOS_E_NOSERVICE,"Can not open the communications port.", e);
					}
				} 

				// A failed drawer claim clears the flags and throws, as the printer's does.
				if(result != 0)
				{
					if(!cashDrawerServiceProvider)
					{
						jposSettings.setPRTClaimed(false);
						jposSettings.setPRTOpened(false);
					}
					if(cashDrawerServiceProvider)
					{
						jposSettings.setCDSClaimed(false);
						jposSettings.setCDSOpened(false);
					}

					claimed = false;
					throw new JposException(JPOS_E_NOSERVICE,"Can not open the communications port.");

				}
 			}

		}
		else
		{
			// Another service already holds the port, so this one shares it without a native claim
			// and without the timeout.
			if(!cashDrawerServiceProvider)
				jposSettings.setPRTClaimed(true);
			if(cashDrawerServiceProvider)
				jposSettings.setCDSClaimed(true);
			claimed = true;
		}

	}	

	/**
	 * Discards queued transaction data and resets the counter. It leaves nTransactionStatus
	 * unchanged and does not affect output already written to the port.
	 */
	public synchronized void clearOutput() throws JposException
	{
		if (!claimed) 
		{
			throw new JposException(JPOS_E_NOTCLAIMED);
		}

		if (!deviceEnabled) 
		{
			throw new JposException(JPOS_E_DISABLED);
		}

		vTransactionVector.removeAllElements();
		nTransactionCounter=0;
	}
	
	public synchronized void close() throws JposException
	{
		// A service closed while enabled stops its threads first.
		if(deviceEnabled)
			setDeviceEnabled(false);
		if(!cashDrawerServiceProvider)
		{
			// The category's opened flag is cleared before the last-user check. On the last close
			// the branch below clears every flag again.
			jposSettings.setPRTOpened(false);
		}
		if(cashDrawerServiceProvider)
		{
			jposSettings.setCDSOpened(false);
		}

		// PortUsageCount counts open() calls on this settings object. Only the last close releases
		// the native port and resets every shared flag; an earlier close decrements it and leaves
		// the other service's SequenceIndex, as if it had been opened alone.
		if(jposSettings.PortUsageCount == 1 )
		{	

 			// Both categories' enabled, claimed and opened flags are cleared here, not only this
 			// service's.
 			jposSettings.setPRTEnabled(false);
 			jposSettings.setCDSEnabled(false);
 
 			jposSettings.setPRTClaimed(false);
 			jposSettings.setCDSClaimed(false);
 
 			jposSettings.setPRTOpened(false);
 			jposSettings.setCDSOpened(false);
    
 
 			// Only the printer controls are dropped here. If the service was enabled,
 			// setDeviceEnabled(false) above has already stopped their threads.
 			eventControl = null;
 			statusControl  = null;
 
 			try 
 			{
 				// The reference is deleted before the port is closed, then both fields are nulled,
 				// so this instance holds no port handle afterwards. A failure in either call
 				// throws JPOS_E_NOSERVICE, and the count and SequenceIndex below are then left
 				// unchanged.
 				jNativeCommonPortReferenceCounter.deleteReference(jNativeCommonPort);
 				jNativeCommonPort.close();
 
 				jNativeCommonPortReferenceCounter = null;
 				jNativeCommonPort = null;
 				// The count goes from 1 to 0 and SequenceIndex to 0, which is the state open
 				// treats as a fresh first open.
 				jposSettings.PortUsageCount--;
 				jposSettings.SequenceIndex = 0;
 
 			} 
 			catch (JNativeSharedPortException e) 
 			{
 				{
 					
 					throw new JposException(JPOS_E_NOSERVICE, "Can not open the communications port.", e);
 					
 				} 
 				
 			}
 		}
 		else if(jposSettings.PortUsageCount > 1)
 		{
 			// Example: printer and drawer open, count 2. The drawer closes first, so the count
 			// becomes 1 and SequenceIndex 1. The printer's later close then takes the last-user
 			// branch above.
 			jposSettings.PortUsageCount--;
 			jposSettings.SequenceIndex = cashDrawerServiceProvider ? 1 : 2;
 		}

	
	}

	/**
	 * Only checks that the service is claimed and enabled. No command is sent, and data and obj
	 * are returned as they came in.
	 */
	public synchronized void directIO(int command, int[] data, Object obj) throws JposException
	{
		if (!claimed) 
		{
			throw new JposException(JPOS_E_NOTCLAIMED);
		}

		if (!deviceEnabled) 
		{
			throw new JposException(JPOS_E_DISABLED);
		}
	}	

	/**
	 * Records the logical name and callbacks, takes the port from the shared pool, loads the
	 * device class and builds this category's controls. It then marks the category opened, records
	 * SequenceIndex and counts the use in PortUsageCount. A failure before the controls are built
	 * leaves the settings flags unchanged.
	 */
	public synchronized void open(String logicalDeviceName,
				EventCallbacks eventCallbacks)
						throws JposException
	{

		this.logicalDeviceName = logicalDeviceName;
		this.eventCallbacks = eventCallbacks;
		
		// Every service takes its own port reference and builds its own device class and control
		// threads; the first one to open the port records SequenceIndex 1 or 2, a later one 4 or 3.
		boolean firstOpen = (!jposSettings.getPRTOpened()) &&(!jposSettings.getCDSOpened());
	 		try 
			{				
				// The counter is requested from JNativeSharedPort using the port name and settings
				// held in jposSettings.
				jNativeCommonPortReferenceCounter = JNativeSharedPort.getInstance().getJNativeCommonPortReferenceCounter(jposSettings.getPortName(),jposSettings.getPortSettings());

	 			// The handle is checked out and checked in at once, and kept in jNativeCommonPort
	 			// for later calls. A null checkout ends open with JPOS_E_NOSERVICE before anything
	 			// else is built.
	 			jNativeCommonPort = jNativeCommonPortReferenceCounter.checkOut();
				
				if( jNativeCommonPort == null )
  					throw new JposException(JPOS_E_NOSERVICE, "Can not open the communication port.");
				
				jNativeCommonPortReferenceCounter.checkIn(jNativeCommonPort);
				
	  		}
			catch (JNativeSharedPortException e) 
			{
				throw new JposException(JPOS_E_NOSERVICE,"Can not open the communications port.", e);
	  		}

 			// The device class name comes from settings; for example "Thermal" loads
 			// com.dravalor.jpos.DeviceThermal. That class needs a public (boolean, boolean)
 			// constructor, or open fails with JPOS_E_NOSERVICE.
 			String className = "com.dravalor.jpos.Device" + jposSettings.getDeviceClassName();

 			 
 	  		try
 			{
 	  			Class clazz = Class.forName(className);
				
				Constructor constructor = clazz.getConstructor(new Class[] {boolean.class, boolean.class});

 				// Both constructor arguments are true. Any reflection failure, including a loaded
 				// class that is not a DeviceClass, ends in the catch below as JPOS_E_NOSERVICE.
 				deviceClass = (DeviceClass)constructor.newInstance(new Object[] {new Boolean(true), 
						 																 new Boolean(true)});
				


			}
			catch (Exception e) 
			{
				throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
			}
			if (!cashDrawerServiceProvider) 
			{  
				// The event control gets this service as its owner. The status control receives
				// the same settings, that event control, the device class and the port counter, so
				// both categories' status work goes through the shared settings.
				eventControl = new EventControl(this, this.eventCallbacks,
											  errorResponseTimeout, cashDrawerServiceProvider);


				statusControl = new StatusControl(jposSettings,	eventControl,
												      deviceClass, jNativeCommonPortReferenceCounter,
												      portName, portSettings,
													statusTimeDelay, statusTimeout, doWaitForFitStation);	
				jposSettings.setPRTOpened(true);
				jposSettings.SequenceIndex = firstOpen ? 1 : 4;
				// Each open adds one use. close subtracts it and releases the port only when the
				// count is 1.
				jposSettings.PortUsageCount++;

				//printer
				nTransactionStatus = 0;
				
			}
 			if (cashDrawerServiceProvider) 
 			{  
				// Drawer counterpart of the printer set-up above, with the cash controls and
				// SequenceIndex 2 or 3.
				cashEventControl = new CashEventControl(this,eventCallbacks,
											 	  errorResponseTimeout, cashDrawerServiceProvider);

				cashStatusControl = new CashStatusControl(jposSettings, cashEventControl,
														deviceClass, jNativeCommonPortReferenceCounter,
														portName, portSettings,
														statusTimeDelay, statusTimeout, doWaitForFitStation);
				
				jposSettings.setCDSOpened(true);
				jposSettings.SequenceIndex = firstOpen ? 2 : 3;
				jposSettings.PortUsageCount++;
				

 			}

		
	}

	/** Releases exclusive access to POSPrinter device. */
	public synchronized void release() throws JposException {
		// This service's own category decides which claimed flag is cleared; only the printer
		// releases the port.
		if (!cashDrawerServiceProvider) {
			// The flag is cleared before the port call so that the catch can restore it if the
			// release fails.
			jposSettings.setPRTClaimed(false);
			try {
				// If the port release throws, the printer keeps its claim and both flags stay set.
				jNativeCommonPort.release();
			} catch (JNativeSharedPortException jnativesharedportexception) {
				jposSettings.setPRTClaimed(true);
				throw new JposException(JPOS_E_NOSERVICE, "Can not open the communications port.",
						jnativesharedportexception);
			}
		}
		if (cashDrawerServiceProvider)
			jposSettings.setCDSClaimed(false);
		// notifyAll wakes threads waiting on this service's monitor, such as waitForDrawerClose in
		// sequence 3, so they re-check their conditions.
		claimed = false;
		notifyAll();
	}

	/** Restores default state. */
	protected synchronized void resetState() {
	}

	/** Returns mode for asynchronous output. */
	public synchronized boolean getAsyncMode() throws JposException {
		return asyncMode;
	}

	/** Sets mode for asynchronous output. */
	public synchronized void setAsyncMode(boolean asyncMode)
			throws JposException {
		// The output ID in settings is reset on every call, including one that sets the same mode
		// again.
		jposSettings.ResetOutputID();
		this.asyncMode = asyncMode;
	}

	/**
	 * The capability getters from here on read deviceClass and do not check claim or enable state,
	 * so they work right after open. getCapTransaction returns true without asking the device
	 * class.
	 */
	public int getCapCharacterSet() throws JposException {
		return deviceClass.getCapCharacterSet();
	}

	public boolean getCapConcurrentJrnRec() throws JposException {
		return deviceClass.capConcurrentJrnRec;
	}

	public boolean getCapConcurrentJrnSlp() throws JposException {
		return deviceClass.capConcurrentJrnSlp;
	}

	public boolean getCapConcurrentRecSlp() throws JposException {
		return deviceClass.capConcurrentRecSlp;
	}

	public boolean getCapCoverSensor() throws JposException {
		return deviceClass.capCoverSensor;
	}

	public boolean getCapJrn2Color() throws JposException {
		return deviceClass.capJrn2Color;
	}

	public boolean getCapJrnBold() throws JposException {
		return deviceClass.capJrnBold;
	}

	public boolean getCapJrnDhigh() throws JposException {
		return deviceClass.capJrnDhigh;
	}

	public boolean getCapJrnDwide() throws JposException {
		return deviceClass.capJrnDwide;
	}

	public boolean getCapJrnDwideDhigh() throws JposException {
		return deviceClass.capJrnDwideDhigh;
	}

	public boolean getCapJrnEmptySensor() throws JposException {
		return deviceClass.capJrnEmptySensor;
	}

	public boolean getCapJrnItalic() throws JposException {
		return deviceClass.capJrnItalic;
	}

	public boolean getCapJrnNearEndSensor() throws JposException {
		return deviceClass.capJrnNearEndSensor;
	}

	public boolean getCapJrnPresent() throws JposException {
		return deviceClass.capJrnPresent;
	}

	public boolean getCapJrnUnderline() throws JposException {
		return deviceClass.capJrnUnderline;
	}

	public boolean getCapRec2Color() throws JposException {
		return deviceClass.capRec2Color;
	}

	public boolean getCapRecBarCode() throws JposException {
		return deviceClass.capRecBarCode;
	}

	public boolean getCapRecBitmap() throws JposException {
		return deviceClass.capRecBitmap;
	}

	public boolean getCapRecBold() throws JposException {
		return deviceClass.capRecBold;
	}

	public boolean getCapRecDhigh() throws JposException {
		return deviceClass.capRecDhigh;
	}

	public boolean getCapRecDwide() throws JposException {
		return deviceClass.capRecDwide;
	}

	public boolean getCapRecDwideDhigh() throws JposException {
		return deviceClass.capRecDwideDhigh;
	}

	public boolean getCapRecEmptySensor() throws JposException {
		return deviceClass.capRecEmptySensor;
	}

	public boolean getCapRecItalic() throws JposException {
		return deviceClass.capRecItalic;
	}

	public boolean getCapRecLeft90() throws JposException {
		return deviceClass.capRecLeft90;
	}

	public boolean getCapRecNearEndSensor() throws JposException {
		return deviceClass.capRecNearEndSensor;
	}

	public boolean getCapRecPapercut() throws JposException {
		return deviceClass.capRecPapercut;
	}

	public boolean getCapRecPresent() throws JposException {
		return deviceClass.capRecPresent;
	}

	public boolean getCapRecRight90() throws JposException {
		return deviceClass.capRecRight90;
	}

	public boolean getCapRecRotate180() throws JposException {
		return deviceClass.capRecRotate180;
	}

	public boolean getCapRecStamp() throws JposException {
		return deviceClass.capRecStamp;
	}

	public boolean getCapRecUnderline() throws JposException {
		return deviceClass.capRecUnderline;
	}

	public boolean getCapTransaction() throws JposException {
		return true;
	}

	public synchronized int getCharacterSet() throws JposException {
		return deviceClass.getCharacterSet();
	}

	/**
	 * The value is passed to the device class after the claim and enable checks; the same class
	 * later provides the code page through getCP for all text encoding.
	 */
	public synchronized void setCharacterSet(int characterSet)
			throws JposException {
		if (!claimed)
			throw new JposException(JPOS_E_NOTCLAIMED);
		if (!deviceEnabled)
			throw new JposException(JPOS_E_DISABLED);
		deviceClass.setCharacterSet(characterSet);
	}

	public String getCharacterSetList() throws JposException {
		return deviceClass.getCharacterSetList();
	}

	/**
	 * Cover state comes from the printer status control, so it reflects the status control's last
	 * reading rather than a new query.
	 */
	public synchronized boolean getCoverOpen() throws JposException {
		return statusControl.getCoverOpen();
	}

	/**
	 * The error properties return fixed values and do not reflect any error raised by the print
	 * methods.
	 */
	public synchronized int getErrorLevel() throws JposException {
		return 1;
	}

	public synchronized int getErrorStation() throws JposException {
		return 1;
	}

	public synchronized String getErrorString() throws JposException {
		return "error";
	}

	public synchronized boolean getFlagWhenIdle() throws JposException {
		return false;
	}

	public synchronized void setFlagWhenIdle(boolean flag) throws JposException {
	}

	public String getFontTypefaceList() throws JposException {
		return deviceClass.fontTypefaceList;
	}

	public synchronized boolean getJrnEmpty() throws JposException {
		return false;
	}

	/** Whether the journal station prints in near letter quality. */
	public synchronized boolean getJrnLetterQuality() throws JposException {
		return deviceClass.jrnLetterQuality;
	}

	/** Whether the journal station prints in near letter quality. */
	public synchronized void setJrnLetterQuality(boolean quality)
			throws JposException {
		if (!claimed)
			throw new JposException(JPOS_E_NOTCLAIMED);
		if (!deviceEnabled)
			throw new JposException(JPOS_E_DISABLED);
		// Journal setters throw JPOS_E_ILLEGAL when the device class reports no journal, after the
		// claim and enable checks.
		if (!deviceClass.capJrnPresent)
			throw new JposException(JPOS_E_ILLEGAL);
		deviceClass.jrnLetterQuality = quality;
	}

	/** Number of characters per line on the journal. */
	public synchronized int getJrnLineChars() throws JposException {
		return deviceClass.jrnLineChars;
	}

	/** Number of characters per line on the journal. */
	public synchronized void setJrnLineChars(int chars) throws JposException {
		if (!claimed)
			throw new JposException(JPOS_E_NOTCLAIMED);
		if (!deviceEnabled)
			throw new JposException(JPOS_E_DISABLED);
		if (!deviceClass.capJrnPresent)
			throw new JposException(JPOS_E_ILLEGAL);
		deviceClass.setJrnLineChars(chars);
	}

	/** Available values for JrnLineChars. */
	public String getJrnLineCharsList() throws JposException {
		return deviceClass.getJrnLineCharsList();
	}

	/** Height of a text line on the journal, in map mode units. */
	public synchronized int getJrnLineHeight() throws JposException {
		// The device class keeps line height in dots, and dotsToMapMode converts it to the current
		// map mode using the journal dot height.
		return dotsToMapMode(deviceClass.getJrnLineHeight(),
				deviceClass.jrnDotHeight);
	}

	/** Validates the state only; the line height is not changed. */
	public synchronized void setJrnLineHeight(int height) throws JposException {
		if (!claimed)
			throw new JposException(JPOS_E_NOTCLAIMED);
		if (!deviceEnabled)
			throw new JposException(JPOS_E_DISABLED);
		if (!deviceClass.capJrnPresent)
			throw new JposException(JPOS_E_ILLEGAL);
	}

	/** Spacing between lines on the journal, in map mode units. */
	public synchronized int getJrnLineSpacing() throws JposException {
		return dotsToMapMode(deviceClass.getJrnLineSpacing(),
				deviceClass.jrnDotHeight);
	}

	/** Spacing between lines on the journal, in map mode units. */
	public synchronized void setJrnLineSpacing(int spacing)
			throws JposException {
		if (!claimed)
			throw new JposException(JPOS_E_NOTCLAIMED);
		if (!deviceEnabled)
			throw new JposException(JPOS_E_DISABLED);
		if (!deviceClass.capJrnPresent)
			throw new JposException(JPOS_E_ILLEGAL);
		// Spacing in map mode units is converted to dots before storing, the reverse of
		// getJrnLineSpacing. For example, in PTR_MM_METRIC with a dot height of 0.125, a spacing
		// of 375 gives 3.75 / 0.125 = 30 dots.
		deviceClass.setJrnLineSpacing(mapModeToDots(spacing,
				deviceClass.jrnDotHeight));
	}

	/** Width of a text line on the journal, in map mode units. */
	public synchronized int getJrnLineWidth() throws JposException {
		// The width is stored in dots and converted with the journal dot width on each read.
		return dotsToMapMode(deviceClass.jrnLineWidth, deviceClass.jrnDotWidth);
	}

	public synchronized boolean getJrnNearEnd() throws JposException {
		return false;
	}

	/** Basic unit of measure for all the positioning properties. */
	public synchronized int getMapMode() throws JposException {
		return deviceClass.mapMode;
	}

	/** Basic unit of measure for all the positioning properties. */
	public synchronized void setMapMode(int mode) throws JposException {
		// No claim or enable check is made. The stored receipt spacing is read as if it were in
		// the new mode's units and converted to dots, then converted back into those units. For
		// example, PTR_MM_TWIPS with a stored 240 gives about 30.02 dots, and then (int)(30.02 *
		// 1440 / 25.4 * 0.141 + 0.5) = 240.
		double lineSpacingDots = 1.0;
		if (mode != POSPrinterConst.PTR_MM_DOTS
				&& mode != POSPrinterConst.PTR_MM_TWIPS
				&& mode != POSPrinterConst.PTR_MM_ENGLISH
				&& mode != POSPrinterConst.PTR_MM_METRIC)
			throw new JposException(JPOS_E_ILLEGAL);
		// Convert the receipt line spacing to dots (0.141 mm dot pitch)
		if (mode == POSPrinterConst.PTR_MM_DOTS)
			lineSpacingDots = deviceClass.recLineSpacing;
		else if (mode == POSPrinterConst.PTR_MM_TWIPS)
			lineSpacingDots = deviceClass.recLineSpacing
					/ 1440.0 * 25.4 / 0.141;
		else if (mode == POSPrinterConst.PTR_MM_ENGLISH)
			lineSpacingDots = deviceClass.recLineSpacing * 0.0254
					/ 0.141;
		else if (mode == POSPrinterConst.PTR_MM_METRIC)
			lineSpacingDots = deviceClass.recLineSpacing * 0.01
					/ 0.141;

		// The mode is stored before the widths are rewritten, so dotsToMapMode, mapModeToDots and
		// the bar code conversions use it from the next call on.
		deviceClass.mapMode = mode;
		// Store the line dimensions in the units of the new mode
		if (mode == POSPrinterConst.PTR_MM_DOTS) {
			// Each mode gets the same physical size in its own units. For example, 512 dots times
			// 0.141 mm is about 72.2 mm, which matches 7224 hundredths of a millimetre, 2844
			// thousandths of an inch and 4096 twips.
			deviceClass.recLineWidth = 512;
			deviceClass.recLineHeight = 24;
			deviceClass.recLineSpacing = (int) lineSpacingDots;
		} else if (mode == POSPrinterConst.PTR_MM_TWIPS) {
			deviceClass.recLineWidth = 4096;
			deviceClass.recLineHeight = 192;
			deviceClass.recLineSpacing = (int) (lineSpacingDots * 1440.0
					/ 25.4 * 0.141 + 0.5);
		} else if (mode == POSPrinterConst.PTR_MM_ENGLISH) {
			deviceClass.recLineWidth = 2844;
			deviceClass.recLineHeight = 133;
			deviceClass.recLineSpacing = (int) (lineSpacingDots
					/ 0.0254 * 0.141 + 0.5);
		} else if (mode == POSPrinterConst.PTR_MM_METRIC) {
			deviceClass.recLineWidth = 7224;
			deviceClass.recLineHeight = 338;
			deviceClass.recLineSpacing = (int) (lineSpacingDots
					/ 0.01 * 0.141 + 0.5);
		}
	}

	/**
	 * Specifies the available rotation values that can be used with printing
	 * bar codes on the receipt station.
	 * */
	public String getRecBarCodeRotationList() throws JposException {
		return deviceClass.getRecBarCodeRotationList();
	}

	public synchronized boolean getRecEmpty() throws JposException {
		// Paper state comes from the printer status control.
		return statusControl.getRecEmpty();
	}

	/** Whether the receipt station prints in near letter quality. */
	public synchronized boolean getRecLetterQuality() throws JposException {
		return deviceClass.recLetterQuality;
	}

	/** Whether the receipt station prints in near letter quality. */
	public synchronized void setRecLetterQuality(boolean quality)
			throws JposException {
		if (!claimed)
			throw new JposException(JPOS_E_NOTCLAIMED);
		if (!deviceEnabled)
			throw new JposException(JPOS_E_DISABLED);
		if (!deviceClass.capRecPresent)
			throw new JposException(JPOS_E_ILLEGAL);
		deviceClass.recLetterQuality = quality;
	}

	/** Number of characters per line on the receipt. */
	public synchronized int getRecLineChars() throws JposException {
		return deviceClass.getRecLineChars();
	}

	/** Number of characters per line on the receipt. */
	public synchronized void setRecLineChars(int chars) throws JposException {
		if (!claimed)
			throw new JposException(JPOS_E_NOTCLAIMED);
		if (!deviceEnabled)
			throw new JposException(JPOS_E_DISABLED);
		deviceClass.setRecLineChars(chars);
	}

	/** Available values for RecLineChars. */
	public String getRecLineCharsList() throws JposException {
		return deviceClass.getRecLineCharsList();
	}

	/** Height of a text line on the receipt, in map mode units. */
	public synchronized int getRecLineHeight() throws JposException {
		return dotsToMapMode(deviceClass.getRecLineHeight(),
				deviceClass.recDotHeight);
	}

	/** Validates the state only; the line height is not changed. */
	public synchronized void setRecLineHeight(int height) throws JposException {
		if (!claimed)
			throw new JposException(JPOS_E_NOTCLAIMED);
		if (!deviceEnabled)
			throw new JposException(JPOS_E_DISABLED);
		if (!deviceClass.capRecPresent)
			throw new JposException(JPOS_E_ILLEGAL);
	}

	/** Spacing between lines on the receipt, in map mode units. */
	public synchronized int getRecLineSpacing() throws JposException {
		return dotsToMapMode(deviceClass.getRecLineSpacing(),
				deviceClass.recDotHeight);
	}

	/** Spacing between lines on the receipt, in map mode units. */
	public synchronized void setRecLineSpacing(int spacing)
			throws JposException {
		if (!claimed)
			throw new JposException(JPOS_E_NOTCLAIMED);
		if (!deviceEnabled)
			throw new JposException(JPOS_E_DISABLED);
		if (!deviceClass.capRecPresent)
			throw new JposException(JPOS_E_ILLEGAL);
		deviceClass.setRecLineSpacing(mapModeToDots(spacing,
				deviceClass.recDotHeight));
	}

	/**
	 * Number of lines printed from the print station to the cutter, or to the
	 * tear bar when there is no cutter.
	 * */
	public synchronized int getRecLinesToPaperCut() throws JposException {
		if (getCapRecPapercut() == true)
			return deviceClass.getRecLinesToPaperCut();
		else
			return deviceClass.getRecLinesToTearBar();
	}

	/** Width of the print line on the receipt. */
	public synchronized int getRecLineWidth() throws JposException {
		// Returned without conversion. setMapMode stores the width in the new mode's units, so the
		// value is already in the current units.
		return deviceClass.recLineWidth;
	}

	public synchronized boolean getRecNearEnd() throws JposException {
		return statusControl.getRecNearEnd();
	}

	/**
	 * Number of characters that may be printed per line when the printer is
	 * printing sideways.
	 * */
	public int getRecSidewaysMaxChars() throws JposException {
		return deviceClass.recLineCharsRotate90;
	}

	/**
	 * Maximum number of lines that can be printed vertically on the page when
	 * the printer is printing sideways.
	 * */
	public int getRecSidewaysMaxLines() throws JposException {
		return deviceClass.getRecLinesRotate90();
	}

	public int getRotateSpecial() throws JposException {
		return deviceClass.rotateSpecial;
	}

	/** Changing RotateSpecial is not supported. */
	public void setRotateSpecial(int station) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	/**
	 * Insertion and removal calls return at once without any port traffic or state change.
	 */
	public synchronized void beginInsertion(int timeout) throws JposException {
	}

	public synchronized void beginRemoval(int timeout) throws JposException {
	}

	/**
	 * Sends the paper cut command (ESC m), or queues it while a transaction is
	 * in progress. The percentage argument is ignored.
	 */
	public synchronized void cutPaper(int percentage) throws JposException {
		byte cut[] = { 0x1b, 0x6d };

		// j stays 0, so every direct call reaches the write below.
		int j = 0;

		if (!claimed)
			throw new JposException(JPOS_E_NOTCLAIMED);
		if (!deviceEnabled)
			throw new JposException(JPOS_E_DISABLED);
		// During a transaction the cut command is only queued, so no output ID is assigned and no
		// event is queued here. The command bytes are queued as they are, like every other entry.
		if (nTransactionStatus == PTR_TP_TRANSACTION) {

			// The queued entry is the cut array itself, created new on each call, so later calls
			// cannot change it.
			vTransactionVector.add(cut);
		} else {
			if (asyncMode) {
				try {
					// Any of the low four status bits set blocks the write with JPOS_E_ILLEGAL.
					// For example, a PrinterStatus of 0x12 passes and 0x13 is rejected.
					if ((jposSettings.PrinterStatus & 0xf) > 0) {
						throw new JposException(JPOS_E_ILLEGAL);
					}
					if (j == 0) {
						// A zero return from writeData counts as a failed write. Otherwise the
						// output ID is advanced and an output-complete event is queued with the
						// new ID.
						if (jNativeCommonPort.writeData(cut, cut.length, 10L) == 0)
							throw new JposException(JPOS_E_ILLEGAL);
						else {
							jposSettings.incrementOutputID();
							eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
						}
					}
				} catch (JposException exception) {
					// JposExceptions pass through unchanged, and any other exception, such as a
					// port failure, is wrapped as JPOS_E_NOSERVICE.
					throw exception;
				} catch (Exception exception) {
					throw new JposException(JPOS_E_NOSERVICE,

							"Can not instantiate device class.", exception);
				}
			} else {
				try {
					if ((jposSettings.PrinterStatus & 0xf) > 0) {
						throw new JposException(JPOS_E_ILLEGAL);
					}
					if (j == 0) {
						if (jNativeCommonPort.writeData(cut, cut.length, 10L) == 0)
							throw new JposException(JPOS_E_ILLEGAL);
						else {
							jposSettings.incrementOutputID();
							eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
						}
					}
				} catch (JposException exception) {
					throw exception;
				} catch (Exception exception) {
					throw new JposException(JPOS_E_NOSERVICE,

							"Can not instantiate device class.", exception);
				}
			}
		}
	}

	public synchronized void endInsertion() throws JposException {
	}

	public synchronized void endRemoval() throws JposException {
	}

	/**
	 * Validates state and station, then maps the JavaPOS symbology to a printer type value. Types
	 * 80 to 82 take a fixed command sequence. Every other type takes the header path: module
	 * width, height, text position, alignment and print command, followed by the data. The result
	 * is written at once, or queued while a transaction is open.
	 */
	@Override
	public synchronized void printBarCode(int station, String data, int symbology, int barHeight,
			int barWidth, int alignment, int textPosition) throws JposException
	{
		int height = 0;
		int width = 0;
		int align = 0;
		int hri_position = 0;
		int bctype = 0;
		int data_unit = 0;
		int bestWidth = 0;
		int errflag = 0;
		long nHeight = 0;
		int fitFound = 0;
		// Set to 1 only for Code128_Parsed data that has none of the three code-set markers. It
		// makes the header path pack digit pairs and send type 73 with a packed count.
		int cbadProcessed = 0;
		long widthDots = 0;

		if (!claimed)
		{
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
		}

		if (!deviceEnabled)
		{
			throw new JposException(JposConst.JPOS_E_DISABLED);
		}

		switch (station)
		{
		// The receipt needs both a present station and bar code support. The slip case fails here
		// because getCapSlpPresent returns false.
		case POSPrinterConst.PTR_S_RECEIPT:
			if (getCapRecPresent() == false)
				throw new JposException(JposConst.JPOS_E_ILLEGAL);
			if (getCapRecBarCode() == false)
				throw new JposException(JposConst.JPOS_E_ILLEGAL);
			break;
		case POSPrinterConst.PTR_S_SLIP:
			if (getCapSlpPresent() == false)
				throw new JposException(JposConst.JPOS_E_ILLEGAL);
			if (getCapSlpBarCode() == false)
				throw new JposException(JposConst.JPOS_E_ILLEGAL);
			break;
		default:
			throw new JposException(JposConst.JPOS_E_ILLEGAL);
		}

		// Both values are in the current map mode units, so the comparison is made before any
		// conversion to dots.
		if (barWidth > deviceClass.recLineWidth)
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL);
		}

		// bctype becomes the type byte sent in the header path's print command. Values 80 to 82
		// instead select the fixed command sequences, and unknown symbologies throw with the
		// BadParameter text.
		switch (symbology)
		{
		case POSPrinterConst.PTR_BCS_UPCA:
			bctype = 65;
			break;

		case POSPrinterConst.PTR_BCS_UPCE:
			bctype = 66;
			break;

		case POSPrinterConst.PTR_BCS_EAN8:
			bctype = 68;
			break;

		case POSPrinterConst.PTR_BCS_EAN13:
			bctype = 67;
			break;

		// accepted without a printer barcode type; bctype stays 0
		case POSPrinterConst.PTR_BCS_TF:
		case POSPrinterConst.PTR_BCS_UPCA_S:
		case POSPrinterConst.PTR_BCS_UPCE_S:
		case POSPrinterConst.PTR_BCS_UPCD1:
		case POSPrinterConst.PTR_BCS_UPCD2:
		case POSPrinterConst.PTR_BCS_UPCD3:
		case POSPrinterConst.PTR_BCS_UPCD4:
		case POSPrinterConst.PTR_BCS_UPCD5:
		case POSPrinterConst.PTR_BCS_EAN8_S:
		case POSPrinterConst.PTR_BCS_EAN13_S:
		case POSPrinterConst.PTR_BCS_EAN128:
		case POSPrinterConst.PTR_BCS_OCRA:
		case POSPrinterConst.PTR_BCS_OCRB:
		case POSPrinterConst.PTR_BCS_OTHER:
			break;

		case POSPrinterConst.PTR_BCS_ITF:
			bctype = 70;
			break;

		case POSPrinterConst.PTR_BCS_Codabar:
			bctype = 71;
			break;

		case POSPrinterConst.PTR_BCS_Code39:
			bctype = 69;
			break;

		case POSPrinterConst.PTR_BCS_Code93:
			bctype = 72;
			break;

		case POSPrinterConst.PTR_BCS_Code128:
			bctype = 73;
			cbadProcessed = 0;
			break;

		case POSPrinterConst.PTR_BCS_Code128_Parsed:
			// Parsed Code 128 data that contains any of the three code-set markers is printed as
			// ordinary Code 128, type 73. Without them it becomes type 74, which the header path
			// packs as digit pairs.
			if ((data.indexOf(jposSettings.Code128A, 0) == -1) && (data.indexOf(jposSettings.Code128B, 0) == -1) && (data.indexOf(jposSettings.Code128C, 0) == -1))
			{
				bctype = 74;
				cbadProcessed = 1;
			}
			else
			{
				bctype = 73;
				cbadProcessed = 0;
			}
			break;

		case POSPrinterConst.PTR_BCS_RSS14:
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, strResources.getString("NotSupported"));
		}
		case POSPrinterConst.PTR_BCS_RSS_EXPANDED:
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, strResources.getString("NotSupported"));
		}
		// Raw symbology values 201, 202 and 203 map to types 80, 81 and 82, which the fixed
		// command path below handles.
		case 201:
			bctype = 80;
			break;

		case 202:
			bctype = 81;
			break;

		case 203:
			bctype = 82;
			break;

		default:
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
		}
		}

		// Converts barWidth to dots, taking one dot as 0.141 mm. For example, 1440 twips or 1000
		// English units become 180, and 1000 metric units become 71. widthDots drives only the
		// module width choice on the header path.
		if (getMapMode() == POSPrinterConst.PTR_MM_DOTS)
		{
			widthDots = barWidth;
		}
		else if (getMapMode() == POSPrinterConst.PTR_MM_TWIPS)
		{
			widthDots = (long) ((barWidth / 1440.0 * 25.4) / 0.141 + 0.5);

		}
		else if (getMapMode() == POSPrinterConst.PTR_MM_ENGLISH)
		{
			widthDots = (long) ((barWidth * 0.0254) / 0.141 + 0.5);
		}
		else if (getMapMode() == POSPrinterConst.PTR_MM_METRIC)
		{
			widthDots = (long) ((barWidth * 0.01) / 0.141 + 0.5);
		}

		// Types 80 to 82 take the fixed command path. Every other type goes to the header path
		// further down.
		if ((79 < bctype) && (bctype < 83))
		{
			// Each array starts from a default and is rewritten field by field below for the
			// chosen type. The alignment, height, width and length bytes are the fields that vary.
			byte[] FM_POSITION_ESC = { (byte) 0x1b, (byte) 0x61, (byte) 0x00 };
			byte[] GS1DATA_BAR_cmd0 = { (byte) 0x1d, (byte) 0x28, (byte) 0x6b, (byte) 0x03, (byte) 0x00, (byte) 0x30, (byte) 0x41, (byte) 0x01 };
			byte[] GS1DATA_BAR_cmd1 = { (byte) 0x1d, (byte) 0x28, (byte) 0x6b, (byte) 0x03, (byte) 0x00, (byte) 0x30, (byte) 0x43, (byte) 0x02 };
			byte[] GS1DATA_BAR_cmd2 = { (byte) 0x1d, (byte) 0x28, (byte) 0x6b, (byte) 0x03, (byte) 0x00, (byte) 0x30, (byte) 0x44, (byte) 0x02 };
			byte[] GS1DATA_BAR_cmd3 = { (byte) 0x1d, (byte) 0x28, (byte) 0x6b, (byte) 0x03, (byte) 0x00, (byte) 0x30, (byte) 0x50, (byte) 0x30 };
			byte[] GS1DATA_BAR_cmd4 = { (byte) 0x1d, (byte) 0x28, (byte) 0x6b, (byte) 0x03, (byte) 0x00, (byte) 0x30, (byte) 0x51, (byte) 0x30 };

			// Alignment becomes 48, 49 or 50. An unknown value throws before anything is written.
			switch (alignment)
			{
			case POSPrinterConst.PTR_BC_LEFT:
				align = 48;
				break;
			case POSPrinterConst.PTR_BC_CENTER:
				align = 49;
				break;
			case POSPrinterConst.PTR_BC_RIGHT:
				align = 50;
				break;
			default:
				throw new JposException(JposConst.JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
			}

			switch (bctype)
			{
			case 80:
			{
				// Length of the data's bytes plus the three bytes that follow the length field in
				// its header. For example, 20 bytes give 23, written as low byte 23 and high byte
				// 0. 300 bytes give 303, written as 47 and 1.
				long cmd1Len = encodedLength(data) + 3;
				FM_POSITION_ESC[0] = 0x1b;
				FM_POSITION_ESC[1] = 0x61;
				FM_POSITION_ESC[2] = (byte) align;

				GS1DATA_BAR_cmd0[0] = (byte) 0x1d;
				GS1DATA_BAR_cmd0[1] = (byte) 0x28;
				GS1DATA_BAR_cmd0[2] = (byte) 0x6b;
				GS1DATA_BAR_cmd0[3] = (byte) 0x03;
				GS1DATA_BAR_cmd0[4] = (byte) 0x00;
				GS1DATA_BAR_cmd0[5] = (byte) 0x30;
				GS1DATA_BAR_cmd0[6] = (byte) 0x41;
				// The cast keeps only the low 8 bits, so for example a barHeight of 300 is sent as
				// 44.
				GS1DATA_BAR_cmd0[7] = (byte) barHeight;

				GS1DATA_BAR_cmd1[0] = (byte) 0x1d;
				GS1DATA_BAR_cmd1[1] = (byte) 0x28;
				GS1DATA_BAR_cmd1[2] = (byte) 0x6b;
				GS1DATA_BAR_cmd1[3] = (byte) 0x03;
				GS1DATA_BAR_cmd1[4] = (byte) 0x00;
				GS1DATA_BAR_cmd1[5] = (byte) 0x30;
				GS1DATA_BAR_cmd1[6] = (byte) 0x43;
				// barWidth is sent unconverted here, not widthDots.
				GS1DATA_BAR_cmd1[7] = (byte) barWidth;

				GS1DATA_BAR_cmd2[0] = (byte) 0x1d;
				GS1DATA_BAR_cmd2[1] = (byte) 0x28;
				GS1DATA_BAR_cmd2[2] = (byte) 0x6b;
				GS1DATA_BAR_cmd2[3] = (byte) 0x03;
				GS1DATA_BAR_cmd2[4] = (byte) 0x00;
				GS1DATA_BAR_cmd2[5] = (byte) 0x30;
				GS1DATA_BAR_cmd2[6] = (byte) 0x44;
				GS1DATA_BAR_cmd2[7] = (byte) 0x02;

				GS1DATA_BAR_cmd3[0] = (byte) 0x1d;
				GS1DATA_BAR_cmd3[1] = (byte) 0x28;
				GS1DATA_BAR_cmd3[2] = (byte) 0x6b;
				GS1DATA_BAR_cmd3[3] = (byte) (cmd1Len % 0x100);
				GS1DATA_BAR_cmd3[4] = (byte) (cmd1Len / 0x100);
				GS1DATA_BAR_cmd3[5] = (byte) 0x30;
				GS1DATA_BAR_cmd3[6] = (byte) 0x50;
				GS1DATA_BAR_cmd3[7] = (byte) 0x30;

				GS1DATA_BAR_cmd4[0] = (byte) 0x1d;
				GS1DATA_BAR_cmd4[1] = (byte) 0x28;
				GS1DATA_BAR_cmd4[2] = (byte) 0x6b;
				GS1DATA_BAR_cmd4[3] = (byte) 0x03;
				GS1DATA_BAR_cmd4[4] = (byte) 0x00;
				GS1DATA_BAR_cmd4[5] = (byte) 0x30;
				GS1DATA_BAR_cmd4[6] = (byte) 0x51;
				GS1DATA_BAR_cmd4[7] = (byte) 0x30;

				// The data goes out in two passes: first the commands up to the length header,
				// then the encoded data followed by cmd4.
				String tmp = data;

				if (nTransactionStatus != POSPrinterConst.PTR_TP_TRANSACTION)
				{
					if (asyncMode)
					{
						// As in cutPaper, the low four bits of PrinterStatus must be clear. Here
						// the catch rewraps every exception, including these JposExceptions, as
						// JPOS_E_NOSERVICE.
						try
						{
							if ((jposSettings.PrinterStatus & 0x0f) > 0)
							{
								errflag = 1;
								throw new JposException(JposConst.JPOS_E_ILLEGAL);
							}

							if (errflag == 1)
								return;

							jNativeCommonPort.writeData(FM_POSITION_ESC, 3, 10);
							jNativeCommonPort.writeData(GS1DATA_BAR_cmd0, 8, 10);
							jNativeCommonPort.writeData(GS1DATA_BAR_cmd1, 8, 10);
							jNativeCommonPort.writeData(GS1DATA_BAR_cmd2, 8, 10);

							// Only this last write of the group has its return value checked.
							int ret_val = jNativeCommonPort.writeData(GS1DATA_BAR_cmd3, 8, 10);
							if (ret_val == 0)
							{
								throw new JposException(JposConst.JPOS_E_ILLEGAL);
							}
						}
						catch (Exception e)
						{
							throw new JposException(JposConst.JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
						}
					}
					else
					{
						try
						{
							if ((jposSettings.PrinterStatus & 0x0f) > 0)
							{
								errflag = 1;
								throw new JposException(JposConst.JPOS_E_ILLEGAL);
							}
							if (errflag == 1)
								return;

							jNativeCommonPort.writeData(FM_POSITION_ESC, 3, 10);
							jNativeCommonPort.writeData(GS1DATA_BAR_cmd0, 8, 10);
							jNativeCommonPort.writeData(GS1DATA_BAR_cmd1, 8, 10);
							jNativeCommonPort.writeData(GS1DATA_BAR_cmd2, 8, 10);
							int ret_val = jNativeCommonPort.writeData(GS1DATA_BAR_cmd3, 8, 10);
							if (ret_val == 0)
							{
								throw new JposException(JposConst.JPOS_E_ILLEGAL);
							}
						}
						catch (Exception e)
						{
							throw new JposException(JposConst.JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
						}
					}
				}
				else
				{
					// transaction mode
					try
					{
						// The arrays themselves are queued. Each call builds new ones, so later
						// calls cannot change entries already in the queue.
						vTransactionVector.add(FM_POSITION_ESC);
						vTransactionVector.add(GS1DATA_BAR_cmd0);
						vTransactionVector.add(GS1DATA_BAR_cmd1);
						vTransactionVector.add(GS1DATA_BAR_cmd2);
						vTransactionVector.add(GS1DATA_BAR_cmd3);
					}
					catch (Exception e)
					{
						throw new JposException(JposConst.JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
					}
				}

				// Byte count of the encoded data, used as the write length. The encoding below
				// follows the same rule as encodedLength, so it equals the array's length.
				inputDatasize = encodedLength(tmp);

				if (nTransactionStatus != POSPrinterConst.PTR_TP_TRANSACTION)
				{
					if (asyncMode)
					{
						try
						{
							if ((jposSettings.PrinterStatus & 0x0f) > 0)
							{
								errflag = 1;
								throw new JposException(JposConst.JPOS_E_ILLEGAL);
							}
							if (errflag == 1)
								return;

							byte[] tmpByteData;

							// Cp1252 is used for PTR_CS_ASCII and the device code page otherwise,
							// the same choice encodedLength makes.
							if (deviceClass.getCharacterSet() == POSPrinterService.PTR_CS_ASCII)
							{
								tmpByteData = tmp.getBytes("Cp1252");
							}
							else
							{
								tmpByteData = tmp.getBytes(deviceClass.getCP());
							}
							byte[] data1 = tmpByteData;
							int data_size = inputDatasize;
							jNativeCommonPort.writeData(data1, data_size, 10);
							data1 = GS1DATA_BAR_cmd4;
							data_size = 8;
							int ret_val = jNativeCommonPort.writeData(data1, data_size, 10);
							if (ret_val == 0)
							{
								throw new JposException(JposConst.JPOS_E_ILLEGAL);
							}
							else
							{
								// The output-complete event follows only a successful final write
								// of the sequence.
								jposSettings.incrementOutputID();
								eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
							}
						}
						catch (Exception e)
						{
							throw new JposException(JposConst.JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
						}
					}
					else
					{
						try
						{
							if ((jposSettings.PrinterStatus & 0x0f) > 0)
							{
								errflag = 1;
								throw new JposException(JposConst.JPOS_E_ILLEGAL);
							}
							if (errflag == 1)
								return;

							byte[] tmpByteData;

							if (deviceClass.getCharacterSet() == POSPrinterService.PTR_CS_ASCII)
							{
								tmpByteData = tmp.getBytes("Cp1252");
							}
							else
							{
								tmpByteData = tmp.getBytes(deviceClass.getCP());
							}
							byte[] data1 = tmpByteData;
							int data_size = inputDatasize;
							jNativeCommonPort.writeData(data1, data_size, 10);
							data1 = GS1DATA_BAR_cmd4;
							data_size = 8;
							int ret_val = jNativeCommonPort.writeData(data1, data_size, 10);
							if (ret_val == 0)
							{
								throw new JposException(JposConst.JPOS_E_ILLEGAL);
							}
							else
							{
								jposSettings.incrementOutputID();
								eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
							}
						}
						catch (Exception e)
						{
							throw new JposException(JposConst.JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
						}
					}
				}
				else
				{
					try
					{
						// The array allocated here is replaced by the encoded bytes that follow.
						byte[] data1 = new byte[tmp.length()];
						if (deviceClass.getCharacterSet() == POSPrinterService.PTR_CS_ASCII)
						{
							data1 = tmp.getBytes("Cp1252");
						}
						else
						{
							data1 = tmp.getBytes(deviceClass.getCP());
						}
						vTransactionVector.add(data1);
						vTransactionVector.add(GS1DATA_BAR_cmd4);
					}
					catch (Exception e)
					{
						throw new JposException(JposConst.JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
					}
				}
			}
			break;

			case 82:
			{
				// Same length rule as type 80: for example, 10 data bytes give 13, written as low
				// byte 13 and high byte 0.
				long cmd1Len = encodedLength(data) + 3;
				byteBuffer = new ByteBuffer(27);
				FM_POSITION_ESC[0] = 0x1b;
				FM_POSITION_ESC[1] = 0x61;
				FM_POSITION_ESC[2] = (byte) align;

				GS1DATA_BAR_cmd0[0] = (byte) 0x1d;
				GS1DATA_BAR_cmd0[1] = (byte) 0x28;
				GS1DATA_BAR_cmd0[2] = (byte) 0x6b;
				GS1DATA_BAR_cmd0[3] = (byte) 0x03;
				GS1DATA_BAR_cmd0[4] = (byte) 0x00;
				GS1DATA_BAR_cmd0[5] = (byte) 0x31;
				GS1DATA_BAR_cmd0[6] = (byte) 0x45;
				// The height is sent offset by 0x30, so for example a barHeight of 3 is sent as
				// 0x33.
				GS1DATA_BAR_cmd0[7] = (byte) (barHeight + 0x30);

				GS1DATA_BAR_cmd1[0] = (byte) 0x1d;
				GS1DATA_BAR_cmd1[1] = (byte) 0x28;
				GS1DATA_BAR_cmd1[2] = (byte) 0x6b;
				GS1DATA_BAR_cmd1[3] = (byte) 0x03;
				GS1DATA_BAR_cmd1[4] = (byte) 0x00;
				GS1DATA_BAR_cmd1[5] = (byte) 0x31;
				GS1DATA_BAR_cmd1[6] = (byte) 0x43;
				GS1DATA_BAR_cmd1[7] = (byte) barWidth;

				GS1DATA_BAR_cmd2[0] = (byte) 0x1d;
				GS1DATA_BAR_cmd2[1] = (byte) 0x28;
				GS1DATA_BAR_cmd2[2] = (byte) 0x6b;
				GS1DATA_BAR_cmd2[3] = (byte) (cmd1Len % 0x100);
				GS1DATA_BAR_cmd2[4] = (byte) (cmd1Len / 0x100);
				GS1DATA_BAR_cmd2[5] = (byte) 0x31;
				GS1DATA_BAR_cmd2[6] = (byte) 0x50;
				GS1DATA_BAR_cmd2[7] = (byte) 0x30;

				GS1DATA_BAR_cmd3[0] = (byte) 0x1d;
				GS1DATA_BAR_cmd3[1] = (byte) 0x28;
				GS1DATA_BAR_cmd3[2] = (byte) 0x6b;
				GS1DATA_BAR_cmd3[3] = (byte) 0x03;
				GS1DATA_BAR_cmd3[4] = (byte) 0x00;
				GS1DATA_BAR_cmd3[5] = (byte) 0x31;
				GS1DATA_BAR_cmd3[6] = (byte) 0x51;
				GS1DATA_BAR_cmd3[7] = (byte) 0x30;

				String tmp = data;

				// Type 82 uses one command fewer than type 80: the header writes end with the
				// length command cmd2, and cmd3 follows the data.
				if (nTransactionStatus != POSPrinterConst.PTR_TP_TRANSACTION)
				{
					if (asyncMode)
					{
						try
						{
							if ((jposSettings.PrinterStatus & 0x0f) > 0)
							{
								errflag = 1;
								throw new JposException(JposConst.JPOS_E_ILLEGAL);
							}
							if (errflag == 1)
								return;

							jNativeCommonPort.writeData(FM_POSITION_ESC, 3, 10);
							jNativeCommonPort.writeData(GS1DATA_BAR_cmd0, 8, 10);
							jNativeCommonPort.writeData(GS1DATA_BAR_cmd1, 8, 10);
							int ret_val = jNativeCommonPort.writeData(GS1DATA_BAR_cmd2, 8, 10);
							if (ret_val == 0)
							{
								throw new JposException(JposConst.JPOS_E_ILLEGAL);
							}
						}
						catch (Exception e)
						{
							throw new JposException(JposConst.JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
						}
					}
					else
					{
						try
						{
							if ((jposSettings.PrinterStatus & 0x0f) > 0)
							{
								errflag = 1;
								throw new JposException(JposConst.JPOS_E_ILLEGAL);
							}
							if (errflag == 1)
								return;

							jNativeCommonPort.writeData(FM_POSITION_ESC, 3, 10);
							jNativeCommonPort.writeData(GS1DATA_BAR_cmd0, 8, 10);
							jNativeCommonPort.writeData(GS1DATA_BAR_cmd1, 8, 10);
							int ret_val = jNativeCommonPort.writeData(GS1DATA_BAR_cmd2, 8, 10);
							if (ret_val == 0)
							{
								throw new JposException(JposConst.JPOS_E_ILLEGAL);
							}
						}
						catch (Exception e)
						{
							throw new JposException(JposConst.JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
						}
					}
				}
				else
				{
					// transaction mode
					try
					{
						vTransactionVector.add(FM_POSITION_ESC);
						vTransactionVector.add(GS1DATA_BAR_cmd0);
						vTransactionVector.add(GS1DATA_BAR_cmd1);
						vTransactionVector.add(GS1DATA_BAR_cmd2);
					}
					catch (Exception e)
					{
						throw new JposException(JposConst.JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
					}
				}

				inputDatasize = encodedLength(tmp);

				if (nTransactionStatus != POSPrinterConst.PTR_TP_TRANSACTION)
				{
					if (asyncMode)
					{
						try
						{
							if ((jposSettings.PrinterStatus & 0x0f) > 0)
							{
								errflag = 1;
								throw new JposException(JposConst.JPOS_E_ILLEGAL);
							}
							if (errflag == 1)
								return;

							byte[] tmpByteData;

							if (deviceClass.getCharacterSet() == POSPrinterService.PTR_CS_ASCII)
							{
								tmpByteData = tmp.getBytes("Cp1252");
							}
							else
							{
								tmpByteData = tmp.getBytes(deviceClass.getCP());
							}
							byte[] data1 = tmpByteData;
							int data_size = inputDatasize;
							jNativeCommonPort.writeData(data1, data_size, 10);
							data1 = GS1DATA_BAR_cmd3;
							data_size = 8;
							int ret_val = jNativeCommonPort.writeData(data1, data_size, 10);
							if (ret_val == 0)
							{
								throw new JposException(JposConst.JPOS_E_ILLEGAL);
							}
							else
							{
								jposSettings.incrementOutputID();
								eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
							}
						}
						catch (Exception e)
						{
							throw new JposException(JposConst.JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
						}
					}
					else
					{
						try
						{
							if ((jposSettings.PrinterStatus & 0x0f) > 0)
							{
								errflag = 1;
								throw new JposException(JposConst.JPOS_E_ILLEGAL);
							}
							if (errflag == 1)
								return;

							byte[] tmpByteData;

							if (deviceClass.getCharacterSet() == POSPrinterService.PTR_CS_ASCII)
							{
								tmpByteData = tmp.getBytes("Cp1252");
							}
							else
							{
								tmpByteData = tmp.getBytes(deviceClass.getCP());
							}
							byte[] data1 = tmpByteData;
							int data_size = inputDatasize;
							jNativeCommonPort.writeData(data1, data_size, 10);
							data1 = GS1DATA_BAR_cmd3;
							data_size = 8;
							int ret_val = jNativeCommonPort.writeData(data1, data_size, 10);
							if (ret_val == 0)
							{
								throw new JposException(JposConst.JPOS_E_ILLEGAL);
							}
							else
							{
								jposSettings.incrementOutputID();
								eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
							}
						}
						catch (Exception e)
						{
							throw new JposException(JposConst.JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
						}
					}
				}
				else
				{
					try
					{
						byte[] data1 = new byte[tmp.length()];
						if (deviceClass.getCharacterSet() == POSPrinterService.PTR_CS_ASCII)
						{
							data1 = tmp.getBytes("Cp1252");
						}
						else
						{
							data1 = tmp.getBytes(deviceClass.getCP());
						}
						vTransactionVector.add(data1);
						vTransactionVector.add(GS1DATA_BAR_cmd3);
					}
					catch (Exception e)
					{
						throw new JposException(JposConst.JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
					}
				}
			}
				break;

			// This printer has no MaxiCode command.
			case 81:
				throw new JposException(JposConst.JPOS_E_ILLEGAL, strResources.getString("NotSupported"));

			default:
				break;
			}

		}
		else
		{
			// Header path: choose a module width from widthDots, then send the width, height, text
			// position, alignment and print commands followed by the data.
			if (bctype == 65)
			{
				// UPC-A accepts 11 or 12 characters. The characters themselves are not checked
				// here.
				if ((data.length() > 12) || (data.length() < 11))
					throw new JposException(JposConst.JPOS_E_ILLEGAL);
				// Fixed bands of widthDots pick the module width. For example, 180 gives 2, 300
				// gives 3 and 500 gives 5.
				if (widthDots < 285)
				{
					width = 2;
				}
				else if (widthDots < 380)
				{
					width = 3;
				}
				else if (widthDots < 475)
				{
					width = 4;
				}
				else
				{
					width = 5;
				}

			}
			else if (bctype == 66)
			{
				// UPC-E data must start with 0 and have 11 or 12 characters.
				if (!data.startsWith("0"))
					throw new JposException(JposConst.JPOS_E_ILLEGAL);

				if ((data.length() > 12) || (data.length() < 11))
					throw new JposException(JposConst.JPOS_E_ILLEGAL);

				// For UPC-E the bands include their upper bound: 66 gives 2, 67 gives 3, 205 gives
				// 4 and 257 gives 6.
				if (widthDots <= 66)
				{
					width = 2;
				}
				else if (widthDots <= 154)
				{
					width = 3;
				}
				else if (widthDots <= 205)
				{
					width = 4;
				}
				else if (widthDots <= 256)
				{
					width = 5;
				}
				else
				{
					width = 6;
				}

			}
			else if (bctype == 67)
			{
				// EAN-13 accepts 12 or 13 characters and uses the same width bands as UPC-A.
				if ((data.length() > 13) || (data.length() < 12))
					throw new JposException(JposConst.JPOS_E_ILLEGAL);

				if (widthDots < 285)
				{
					width = 2;
				}
				else if (widthDots < 380)
				{
					width = 3;
				}
				else if (widthDots < 475)
				{
					width = 4;
				}
				else
				{
					width = 5;
				}

			}
			else if (bctype == 68)
			{
				// EAN-8 accepts 7 or 8 characters. For example, 200 gives 2, 201 gives 3 and 402
				// gives 6.
				if ((data.length() > 8) || (data.length() < 7))
					throw new JposException(JposConst.JPOS_E_ILLEGAL);

				if (widthDots < 201)
				{
					width = 2;
				}
				else if (widthDots < 268)
				{
					width = 3;
				}
				else if (widthDots < 335)
				{
					width = 4;
				}
				else if (widthDots < 402)
				{
					width = 5;
				}
				else
				{
					width = 6;
				}

			}
			else if (bctype == 69)
			{
				if (data.length() > 15)
					throw new JposException(JposConst.JPOS_E_ILLEGAL);

				// Tries module widths 2 to 6 and keeps the one whose estimated size, charCount
				// times a per-width factor, fits in widthDots with the least space left over; 2 is
				// used when none fits. For example, with "12345" charCount is 7 and at widthDots
				// 500 the sizes are 211, 326, 448 and 597, so width 4 is chosen.
				int charCount = data.length() + 2;
				long leastSpare = 9999;
				for (int i = 2; i <= 6; i++)
				{
					if ((i == 6) && ((int) ((charCount * 102.4) + 0.5) <= widthDots))
					{
						if (leastSpare > (int) ((widthDots - (charCount * 102.4)) + 0.5))
						{
							leastSpare = widthDots - ((int) ((charCount * 102.4) + 0.5));
							bestWidth = i;
							fitFound = 1;
						}
					}
					if ((i == 5) && ((int) ((charCount * 85.333) + 0.5) <= widthDots))
					{
						if (leastSpare > (int) ((widthDots - (charCount * 85.333)) + 0.5))
						{
							leastSpare = widthDots - ((int) ((charCount * 85.333) + 0.5));
							bestWidth = i;
							fitFound = 1;
						}
					}
					if ((i == 4) && ((charCount * 64) <= widthDots))
					{
						if (leastSpare > (widthDots - (charCount * 64)))
						{
							leastSpare = widthDots - (charCount * 64);
							bestWidth = i;
							fitFound = 1;
						}
					}
					if ((i == 3) && ((int) ((charCount * 46.545) + 0.5) <= widthDots))
					{
						if (leastSpare > (int) ((widthDots - (charCount * 46.545)) + 0.5))
						{
							leastSpare = widthDots - ((int) ((charCount * 46.545) + 0.5));
							bestWidth = i;
							fitFound = 1;
						}
					}
					if ((i == 2) && ((int) ((charCount * 30.118) + 0.5) <= widthDots))
					{
						if (leastSpare > (int) ((widthDots - (charCount * 30.118)) + 0.5))
						{
							leastSpare = widthDots - ((int) ((charCount * 30.118) + 0.5));
							bestWidth = i;
							fitFound = 1;
						}
					}
				}
				if (fitFound == 1)
				{
					width = bestWidth;
				}
				else
				{
					width = 2;
				}
			}
			else if (bctype == 70)
			{

				// ITF needs an even length of at most 28 characters.
				if ((data.length() > 28) || ((data.length() % 2) != 0))
					throw new JposException(JposConst.JPOS_E_ILLEGAL);

				// Example: 10 digits at widthDots 400 give sizes 183, 284, 366, 512 and 640. Width
				// 4 fits with the least spare, 34 dots, so it is chosen.
				int charCount = data.length();
				long leastSpare = 9999;
				for (int i = 2; i <= 6; i++)
				{
					if ((i == 6) && ((charCount * 64) <= widthDots))
					{
						if (leastSpare > (widthDots - (charCount * 64)))
						{
							leastSpare = widthDots - (charCount * 64);
							bestWidth = i;
							fitFound = 1;
						}
					}
					if ((i == 5) && ((int) ((charCount * 51.2) + 0.5) <= widthDots))
					{
						if (leastSpare > (int) ((widthDots - (charCount * 51.2)) + 0.5))
						{
							leastSpare = widthDots - ((int) ((charCount * 51.2) + 0.5));
							bestWidth = i;
							fitFound = 1;
						}
					}
					if ((i == 4) && ((int) ((charCount * 36.571) + 0.5) <= widthDots))
					{
						if (leastSpare > (int) ((widthDots - (charCount * 36.571)) + 0.5))
						{
							leastSpare = widthDots - ((int) ((charCount * 36.571) + 0.5));
							bestWidth = i;
							fitFound = 1;
						}
					}
					if ((i == 3) && ((int) ((charCount * 28.444) + 0.5) <= widthDots))
					{
						if (leastSpare > (int) ((widthDots - (charCount * 28.444)) + 0.5))
						{
							leastSpare = widthDots - ((int) ((charCount * 28.444) + 0.5));
							bestWidth = i;
							fitFound = 1;
						}
					}
					if ((i == 2) && ((int) ((charCount * 18.286) + 0.5) <= widthDots))
					{
						if (leastSpare > (int) ((widthDots - (charCount * 18.286)) + 0.5))
						{
							leastSpare = widthDots - ((int) ((charCount * 18.286) + 0.5));
							bestWidth = i;
							fitFound = 1;
						}
					}
				}
				if (fitFound == 1)
				{
					width = bestWidth;
				}
				else
				{
					width = 2;
				}
			}
			else if (bctype == 71)
			{
				// Codabar allows up to 22 characters, and the count below uses the length alone,
				// with nothing added.
				if (data.length() > 22)
					throw new JposException(JposConst.JPOS_E_ILLEGAL);

				// Example: 8 characters at widthDots 300 give 186 for width 2 and 293 for width 3,
				// while width 4 (372) does not fit. Width 3 is chosen with 7 dots spare.
				int charCount = data.length();
				long leastSpare = 9999;
				for (int i = 2; i <= 6; i++)
				{
					if ((i == 6) && ((int) ((charCount * 73.143) + 0.5) <= widthDots))
					{
						if (leastSpare > (int) ((widthDots - (charCount * 73.143)) + 0.5))
						{
							leastSpare = widthDots - ((int) ((charCount * 73.143) + 0.5));
							bestWidth = i;
							fitFound = 1;
						}
					}
					if ((i == 5) && ((int) ((charCount * 56.889) + 0.5) <= widthDots))
					{
						if (leastSpare > (int) ((widthDots - (charCount * 56.889)) + 0.5))
						{
							leastSpare = widthDots - ((int) ((charCount * 56.889) + 0.5));
							bestWidth = i;
							fitFound = 1;
						}
					}
					if ((i == 4) && ((int) ((charCount * 46.545) + 0.5) <= widthDots))
					{
						if (leastSpare > (int) ((widthDots - (charCount * 46.545)) + 0.5))
						{
							leastSpare = widthDots - ((int) ((charCount * 46.545) + 0.5));
							bestWidth = i;
							fitFound = 1;
						}
					}
					if ((i == 3) && ((int) ((charCount * 36.571) + 0.5) <= widthDots))
					{
						if (leastSpare > (int) ((widthDots - (charCount * 36.571)) + 0.5))
						{
							leastSpare = widthDots - ((int) ((charCount * 36.571) + 0.5));
							bestWidth = i;
							fitFound = 1;
						}
					}
					if ((i == 2) && ((int) ((charCount * 23.273) + 0.5) <= widthDots))
					{
						if (leastSpare > (int) ((widthDots - (charCount * 23.273)) + 0.5))
						{
							leastSpare = widthDots - ((int) ((charCount * 23.273) + 0.5));
							bestWidth = i;
							fitFound = 1;
						}
					}
				}
				if (fitFound == 1)
				{
					width = bestWidth;
				}
				else
				{
					width = 2;
				}

			}
			else if (bctype == 72)
			{
				// Code 93 allows up to 22 characters and adds 2 to the count, as Code 39 does.
				if (data.length() > 22)
					throw new JposException(JposConst.JPOS_E_ILLEGAL);

				// Example: "ABC" gives charCount 5. At widthDots 180 the sizes are 107 and 171,
				// and 233 does not fit, so width 3 is chosen.
				int charCount = data.length() + 2;
				long leastSpare = 9999;
				for (int i = 2; i <= 6; i++)
				{
					if ((i == 6) && ((int) ((charCount * 85.333) + 0.5) <= widthDots))
					{
						if (leastSpare > (int) ((widthDots - (charCount * 85.333)) + 0.5))
						{
							leastSpare = widthDots - ((int) ((charCount * 85.333) + 0.5));
							bestWidth = i;
							fitFound = 1;
						}
					}
					if ((i == 5) && ((charCount * 64) <= widthDots))
					{
						if (leastSpare > (widthDots - (charCount * 64)))
						{
							leastSpare = widthDots - (charCount * 64);
							bestWidth = i;
							fitFound = 1;
						}
					}
					if ((i == 4) && ((int) ((charCount * 46.545) + 0.5) <= widthDots))
					{
						if (leastSpare > (int) ((widthDots - (charCount * 46.545)) + 0.5))
						{
							leastSpare = widthDots - ((int) ((charCount * 46.545) + 0.5));
							bestWidth = i;
							fitFound = 1;
						}
					}
					if ((i == 3) && ((int) ((charCount * 34.133) + 0.5) <= widthDots))
					{
						if (leastSpare > (int) ((widthDots - (charCount * 34.133)) + 0.5))
						{
							leastSpare = widthDots - ((int) ((charCount * 34.133) + 0.5));
							bestWidth = i;
							fitFound = 1;
						}
					}
					if ((i == 2) && ((int) ((charCount * 21.333) + 0.5) <= widthDots))
					{
						if (leastSpare > (int) ((widthDots - (charCount * 21.333)) + 0.5))
						{
							leastSpare = widthDots - ((int) ((charCount * 21.333) + 0.5));
							bestWidth = i;
							fitFound = 1;
						}
					}
				}
				if (fitFound == 1)
				{
					width = bestWidth;
				}
				else
				{
					width = 2;
				}

			}
			else if (bctype == 73)
			{
				// "{A" is put in front when the Code128A marker is absent. markerCount counts that
				// prefix once, plus each Code128A or Code128B occurrence, and the search skips two
				// characters past each hit.
				int markerCount = 0;
				int pos = 0;
				if (data.indexOf(jposSettings.Code128A, 0) == -1)
				{
					data = "{A" + data;
					markerCount++;
				}
				pos = 0;
				while (pos < data.length())
				{
					pos = data.indexOf(jposSettings.Code128A, pos);
					if (pos == -1)
						break;
					pos += 2;
					markerCount++;
				}
				pos = 0;
				while (pos < data.length())
				{
					pos = data.indexOf(jposSettings.Code128B, pos);
					if (pos == -1)
						break;
					pos += 2;
					markerCount++;
				}

				// The limit of 19 applies to the characters left after the counted markers.
				if ((data.length() - markerCount) > 19)
					throw new JposException(JposConst.JPOS_E_ILLEGAL);

				// The size estimate uses the full length, markers included. For example, 7
				// characters at widthDots 300 give 179 and 299, and 448 does not fit, so width 3
				// is chosen with 1 dot spare.
				int charCount = data.length();
				long leastSpare = 9999;
				for (int i = 2; i <= 6; i++)
				{
					if ((i == 6) && ((charCount * 128) <= widthDots))
					{
						if (leastSpare > (widthDots - (charCount * 128)))
						{
							leastSpare = widthDots - (charCount * 128);
							bestWidth = i;
							fitFound = 1;
						}
					}
					if ((i == 5) && ((int) ((charCount * 85.333) + 0.5) <= widthDots))
					{
						if (leastSpare > (int) ((widthDots - (charCount * 85.333)) + 0.5))
						{
							leastSpare = widthDots - ((int) ((charCount * 85.333) + 0.5));
							bestWidth = i;
							fitFound = 1;
						}
					}
					if ((i == 4) && ((charCount * 64) <= widthDots))
					{
						if (leastSpare > (widthDots - (charCount * 64)))
						{
							leastSpare = widthDots - (charCount * 64);
							bestWidth = i;
							fitFound = 1;
						}
					}
					if ((i == 3) && ((int) ((charCount * 42.667) + 0.5) <= widthDots))
					{
						if (leastSpare > (int) ((widthDots - (charCount * 42.667)) + 0.5))
						{
							leastSpare = widthDots - ((int) ((charCount * 42.667) + 0.5));
							bestWidth = i;
							fitFound = 1;
						}
					}
					if ((i == 2) && ((int) ((charCount * 25.6) + 0.5) <= widthDots))
					{
						if (leastSpare > (int) ((widthDots - (charCount * 25.6)) + 0.5))
						{
							leastSpare = widthDots - ((int) ((charCount * 25.6) + 0.5));
							bestWidth = i;
							fitFound = 1;
						}
					}
				}
				if (fitFound == 1)
				{
					width = bestWidth;
				}
				else
				{
					width = 2;
				}

			}
			else if (bctype == 74)
			{
				// Type 74 is reached only when no marker was found, so "{C" is always added here.
				if (data.indexOf(jposSettings.Code128C, 0) == -1)
				{
					data = "{C" + data;
				}
				// The marker and each digit pair count as one packed unit, less one. For example,
				// "{C123456" (8 characters) gives 3.
				int charCount = (data.length() / 2) - 1;

				long leastSpare = 9999;
				for (int i = 2; i <= 6; i++)
				{
					if ((i == 6) && ((charCount * 128) <= widthDots))
					{
						if (leastSpare > (widthDots - (charCount * 128)))
						{
							leastSpare = widthDots - (charCount * 128);
							bestWidth = i;
							fitFound = 1;
						}
					}
					if ((i == 5) && ((int) ((charCount * 85.333) + 0.5) <= widthDots))
					{
						if (leastSpare > (int) ((widthDots - (charCount * 85.333)) + 0.5))
						{
							leastSpare = widthDots - ((int) ((charCount * 85.333) + 0.5));
							bestWidth = i;
							fitFound = 1;
						}
					}
					if ((i == 4) && ((charCount * 64) <= widthDots))
					{
						if (leastSpare > (widthDots - (charCount * 64)))
						{
							leastSpare = widthDots - (charCount * 64);
							bestWidth = i;
							fitFound = 1;
						}
					}
					if ((i == 3) && ((int) ((charCount * 42.667) + 0.5) <= widthDots))
					{
						if (leastSpare > (int) ((widthDots - (charCount * 42.667)) + 0.5))
						{
							leastSpare = widthDots - ((int) ((charCount * 42.667) + 0.5));
							bestWidth = i;
							fitFound = 1;
						}
					}
					if ((i == 2) && ((int) ((charCount * 25.6) + 0.5) <= widthDots))
					{
						if (leastSpare > (int) ((widthDots - (charCount * 25.6)) + 0.5))
						{
							leastSpare = widthDots - ((int) ((charCount * 25.6) + 0.5));
							bestWidth = i;
							fitFound = 1;
						}
					}
				}
				if (fitFound == 1)
				{
					width = bestWidth;
				}
				else
				{
					width = 2;
				}

			}

			// barHeight is converted to dots the same way as widthDots, then 1 is added. For
			// example, 1440 twips gives 180 + 1 = 181.
			if (getMapMode() == POSPrinterConst.PTR_MM_DOTS)
			{
				nHeight = barHeight + 1;

			}
			else if (getMapMode() == POSPrinterConst.PTR_MM_TWIPS)
			{
				nHeight = (long) ((barHeight / 1440.0 * 25.4) / 0.141 + 0.5) + 1;
			}
			else if (getMapMode() == POSPrinterConst.PTR_MM_ENGLISH)
			{
				nHeight = (long) ((barHeight * 0.0254) / 0.141 + 0.5) + 1;
			}
			else if (getMapMode() == POSPrinterConst.PTR_MM_METRIC)
			{
				nHeight = (long) ((barHeight * 0.01) / 0.141 + 0.5) + 1;

			}

			// The height travels in one byte, so larger values are capped. For example, 2000 dots
			// becomes 255.
			if (nHeight > 255)
				nHeight = 255;

			height = (int) nHeight;

			switch (alignment)
			{
			case POSPrinterConst.PTR_BC_LEFT:
				align = 48;
				break;
			case POSPrinterConst.PTR_BC_CENTER:
				align = 49;
				break;
			case POSPrinterConst.PTR_BC_RIGHT:
				align = 50;
				break;
			default:
				throw new JposException(JposConst.JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
			}

			// Text below, above or none becomes 50, 49 or 48. Any other value throws before the
			// buffer is built.
			switch (textPosition)
			{
			case POSPrinterConst.PTR_BC_TEXT_BELOW:
				hri_position = 50;
				break;
			case POSPrinterConst.PTR_BC_TEXT_ABOVE:
				hri_position = 49;
				break;
			case POSPrinterConst.PTR_BC_TEXT_NONE:
				hri_position = 48;
				break;
			default:
				throw new JposException(JposConst.JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
			}

			if (data_unit < 0)
			{
				throw new JposException(JposConst.JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
			}

			// The header is 16 bytes in all: four 3-byte setting commands followed by the 4-byte
			// print command.
			byteBuffer = new ByteBuffer(16);

			byte[] sel = { (byte) 0x1D, (byte) 0x77, (byte) width };
			byteBuffer.addData(sel);

			byte[] sel2 = { (byte) 0x1D, (byte) 0x68, (byte) height };
			byteBuffer.addData(sel2);

			byte[] sel3 = { (byte) 0x1D, (byte) 0x48, (byte) hri_position };
			byteBuffer.addData(sel3);

			byte[] sel4 = { (byte) 0x1B, (byte) 0x61, (byte) align };
			byteBuffer.addData(sel4);

			// Packed Code 128 is sent as type 73 with a count of half the marked string plus one.
			// For example, "{C123456" (8 characters) gives 5: the two marker characters and three
			// packed bytes.
			if ((bctype == 74) && (cbadProcessed == 1))
			{
				byte[] sel5 = { (byte) 0x1D, (byte) 0x6B, (byte) 73, (byte) ((data.length() / 2) + 1) };
				byteBuffer.addData(sel5);
			}
			else
			{
				// Other types send the encoded byte count of data, after any prefix added above.
				byte[] sel5 = { (byte) 0x1D, (byte) 0x6B, (byte) bctype, (byte) encodedLength(data) };
				byteBuffer.addData(sel5);
			}

			byte[] headerBytes = byteBuffer.getData();
			String temp = "";
			// The header bytes are carried as characters, one per byte, ahead of the data; they go
			// out as ISO-8859-1 and only the data after them is encoded with the code page. A zero
			// byte becomes the character '0'.
			for (int i = 0; i < headerBytes.length; i++)
			{
				if ((char) (headerBytes[i]) == 0x00)
					temp += '0';
				else
					temp += (char) (headerBytes[i] & 0xff);
			}
			if ((bctype == 74) && (cbadProcessed == 1))
			{
				byte[] tmpByteData = null;
				try
				{
					if (deviceClass.getCharacterSet() == POSPrinterService.PTR_CS_ASCII)
					{
						tmpByteData = data.getBytes("Cp1252");
					}
					else
					{
						tmpByteData = data.getBytes(deviceClass.getCP());
					}
				}
				catch (Exception e)
				{
					throw new JposException(JposConst.JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
				}
				// code set marks are copied as they are, digit pairs are packed into one byte
				int sp = 0;
				// Apart from marks starting with '{', the data must be an even number of digit
				// characters. An odd count is rejected.
				if ((tmpByteData.length % 2) != 0)
					throw new JposException(JposConst.JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
				// For example, "{C1234" becomes the characters '{', 'C', 12 and 34.
				while (sp < tmpByteData.length)
				{
					if (tmpByteData[sp] == 0x7b)
					{
						temp = temp + (char) tmpByteData[sp] + (char) tmpByteData[sp + 1];
					}
					else
					{
						// Each pair of ASCII digits becomes one value from 0 to 99: '4' and '7'
						// give 4 * 10 + 7 = 47.
						int dd = ((tmpByteData[sp] - 0x30) * 10) + (tmpByteData[sp + 1] - 0x30);
						temp += (char) dd;
					}
					sp += 2;
				}
			}
			else
			{
				// Other types append the text unchanged, and its encoding happens at write time
				// below.
				temp += data;
			}
			// From here on, data holds the header plus the payload, and both are written at once.
			data = temp;

			// This is the character count; the writes below send all the bytes that header and
			// data give.
			inputDatasize = temp.length();

			if (nTransactionStatus != POSPrinterConst.PTR_TP_TRANSACTION)
			{
				if (asyncMode)
				{
					try
					{
						if ((jposSettings.PrinterStatus & 0x0f) > 0)
						{
							errflag = 1;
							throw new JposException(JposConst.JPOS_E_ILLEGAL);
						}
						if (errflag == 1)
							return;

						byte[] tmpByteData;

						if (deviceClass.getCharacterSet() == POSPrinterService.PTR_CS_ASCII)
						{
							tmpByteData = data.substring(headerBytes.length).getBytes("Cp1252");
						}
						else
						{
							tmpByteData = data.substring(headerBytes.length).getBytes(deviceClass.getCP());
						}
						// Decoding the encoded data as ISO-8859-1 and encoding it again returns
						// the same bytes. The combined array is therefore the header bytes
						// followed by the code-page bytes, sent in a single write.
						byte[] data1 = (data.substring(0, headerBytes.length) + new String(tmpByteData, "ISO-8859-1")).getBytes("ISO-8859-1");
						int data_size = data1.length;
						int ret_val = jNativeCommonPort.writeData(data1, data_size, 10);
						if (ret_val == 0)
						{
							throw new JposException(JposConst.JPOS_E_ILLEGAL);
						}
						else
						{
							jposSettings.incrementOutputID();
							eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
						}
					}
					catch (Exception e)
					{
						throw new JposException(JposConst.JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
					}
				}
				else
				{
					try
					{
						if ((jposSettings.PrinterStatus & 0x0f) > 0)
						{
							errflag = 1;
							throw new JposException(JposConst.JPOS_E_ILLEGAL);
						}
						if (errflag == 1)
							return;

						byte[] tmpByteData;

						if (deviceClass.getCharacterSet() == POSPrinterService.PTR_CS_ASCII)
						{
							tmpByteData = data.substring(headerBytes.length).getBytes("Cp1252");
						}
						else
						{
							tmpByteData = data.substring(headerBytes.length).getBytes(deviceClass.getCP());
						}
						byte[] data1 = (data.substring(0, headerBytes.length) + new String(tmpByteData, "ISO-8859-1")).getBytes("ISO-8859-1");
						int data_size = data1.length;
						int ret_val = jNativeCommonPort.writeData(data1, data_size, 10);
						if (ret_val == 0)
						{
							throw new JposException(JposConst.JPOS_E_ILLEGAL);
						}
						else
						{
							jposSettings.incrementOutputID();
							eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
						}
					}
					catch (Exception e)
					{
						throw new JposException(JposConst.JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
					}
				}
			}
			else
			{
				try
				{

					// In a transaction the same combined bytes are queued as one entry. The array
					// allocated here is replaced by the encoded bytes.
					byte[] data1 = new byte[data.length()];
					if (deviceClass.getCharacterSet() == POSPrinterService.PTR_CS_ASCII)
					{
						data1 = data.substring(headerBytes.length).getBytes("Cp1252");
					}
					else
					{
						data1 = data.substring(headerBytes.length).getBytes(deviceClass.getCP());
					}
					data1 = (data.substring(0, headerBytes.length) + new String(data1, "ISO-8859-1")).getBytes("ISO-8859-1");
					vTransactionVector.add(data1);
				}
				catch (Exception e)
				{
					throw new JposException(JposConst.JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
				}
			}

		}
	}
	
	private int doWidthCalc(int baseWidth, int align, int desiredWidth) {
		int maxHeight = 1;

		return maxHeight;
	}
	
	/** The number of bytes that the writes send for text: Cp1252 for ASCII, else the device code page. */
	private int encodedLength(String text) throws JposException {
		try {
			if (deviceClass.getCharacterSet() == POSPrinterService.PTR_CS_ASCII)
				return text.getBytes("Cp1252").length;
			return text.getBytes(deviceClass.getCP()).length;
		} catch (java.io.UnsupportedEncodingException e) {
			// An unknown code page name surfaces as JPOS_E_NOSERVICE, wrapping the
			// UnsupportedEncodingException.
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
		}
	}

	/**
	 * Converts a distance from the current map mode into units of the given size in millimetres,
	 * truncating. For example, 1440 twips with unit 0.125 gives 25.4 / 0.125 = 203. If getMapMode
	 * throws, the distance is treated as dots and returned unchanged.
	 */
	private int convertByMapMode(int aDistance, double unit)
			throws POSPrinterException {
		int mapMode;
		int distance;
		
		try {
			mapMode = this.getMapMode();
		} catch (JposException e) {
			mapMode = POSPrinterConst.PTR_MM_DOTS;
		}

		switch (mapMode) {
		case POSPrinterConst.PTR_MM_DOTS:
			distance = aDistance;
			break;
		case POSPrinterConst.PTR_MM_TWIPS:
			distance = (int) (0.017638888888888888 * aDistance / unit);
			break;
		case POSPrinterConst.PTR_MM_ENGLISH:
			distance = (int) (0.0254 * aDistance / unit);
			break;
		case POSPrinterConst.PTR_MM_METRIC:
			distance = (int) (0.01 * aDistance / unit);
			break;
		default:
			throw new POSPrinterException(0);
		}

		return distance;
	}

	private boolean checkBarCodeDataValidity(String data, int symbology)
			throws POSPrinterException {
		if (data == null || data.length() == 0)
			return false;

		int len = data.length();
		switch (symbology) {
		case POSPrinterConst.PTR_BCS_UPCA:
			if (len >= 11 && len <= 12) {
				return isNumeric(data);
			} else {
				return false;
			}
		case POSPrinterConst.PTR_BCS_UPCE:
			if (len >= 11 && len <= 12) {
				return isNumeric(data);
			} else {
				return false;
			}
		case POSPrinterConst.PTR_BCS_EAN8:
			if (len >= 7 && len <= 8) {
				return isNumeric(data);
			} else {
				return false;
			}
		case POSPrinterConst.PTR_BCS_EAN13:
			if (len >= 12 && len <= 13) {
				return isNumeric(data);
			} else {
				return false;
			}
		case POSPrinterConst.PTR_BCS_TF:
			break;
		case POSPrinterConst.PTR_BCS_ITF:
			if (len < 1 || len > 255)
				return false;
			if (len % 2 != 0)
				return false;
			return isNumeric(data);
		case POSPrinterConst.PTR_BCS_Code128:
			if (len < 2 || len > 0xFF)
				return false;

			for (int i = 0; i < len; i++) {
				char ascii = data.charAt(i);
				if (ascii < 0 || ascii > 127)
					return false;
			}

			return true;
		case POSPrinterConst.PTR_BCS_Codabar:
			if (len < 1 || len > 255)
				return false;

			for (int i = 0; i < len; i++) {
				char ch = data.charAt(i);
				if (!Character.isDigit(ch) && ch != 36 && ch != 43 && ch != 45
						&& ch != 46 && ch != 47 && ch != 58 && ch != 'A'
						&& ch != 'B' && ch != 'C' && ch != 'D')
					return false;
			}
			return true;
		case POSPrinterConst.PTR_BCS_Code39:
			if (len < 1 || len > 0xff)
				return false;

			for (int i = 0; i < len; i++) {
				char ch = data.charAt(i);
				if (i == 0 || i == len - 1) {
					if (ch == '*') {
						continue;
					} else if (Character.isDigit(ch) || (ch >= 'A' && ch <= 'Z')) {

					} else if (ch == ' ' | ch == '$' | ch == '%' | ch == '+'
							| ch == '-' | ch == '.' | ch == '/') {

					} else {
						return false;
					}
				} else {
					if (Character.isDigit(ch) || (ch >= 'A' && ch <= 'Z')) {

					} else if (ch == ' ' | ch == '$' | ch == '%' | ch == '+'
							| ch == '-' | ch == '.' | ch == '/') {

					} else {
						return false;
					}
				}
			}
			return true;
		case POSPrinterConst.PTR_BCS_Code93:
			if (len < 1 || len > 255)
				return false;

			for (int i = 0; i < len; i++) {
				char ascii = data.charAt(i);
				if (ascii < 0 || ascii > 127)
					return false;
			}

			return true;
		case POSPrinterConst.PTR_BCS_PDF417:

			for (int i = 0; i < len; i++) {
				char ascii = data.charAt(i);
				if (ascii < 0 || ascii > 0x00ff)
					return false;
			}
			return true;
		}

		return false;
	}

	private boolean isNumeric(String data) {
		byte temp[] = data.getBytes();

		for (int i = 0; i < temp.length; i++) {
			if (48 > temp[i] || temp[i] > 57)
				return false;
		}
		return true;
	}
		
	/**
	 * Loads an image file and prints it at once, with no transaction queuing and no
	 * output-complete event. The Thermal class sends an alignment command, a header carrying the
	 * byte width and the height, and all image bytes. Other classes send the image in bands of
	 * img_width bytes, each followed by a line feed.
	 */
	public synchronized void printBitmap(int station, String fileName,
			int width, int alignment) throws JposException {
		
		byte[] feedBuffer; 
		byte[] buffer;
		int alignType = -1;
		int currHeightLow;
		int tempCount;
		int tempCount2;
		int img_width;
		int img_height;
		int img_heightHigh = 0, img_heightLow = 0;
		int splitCount;
		boolean mode = true;
		int growAlignment = 0;
		int emptyCount = 0;
		int errorCode = 0;
		int widthHIgh;
		String lineFeed = "\n"; 
	
		byte[] DRAVALORWidth;
		int[] widthHeight=new int[2];
		int[] onebuffer = null;


		if (!claimed)
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
		else if (!deviceEnabled)
			throw new JposException(JposConst.JPOS_E_DISABLED);

		bitImage = new BMP();
        JaiImage = new DRAVALORImage();

		// A null or empty name is rejected before any image is read or port write made.
		if (fileName == null || fileName.length() == 0)
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Define The Name Of Bitmap File For printBitmap");

		// Left, center and right become 0x30, 0x31 and 0x32 for the alignment command.
		switch (alignment) {
		case POSPrinterConst.PTR_BM_LEFT:
			growAlignment = 0x30;
			break;
		case POSPrinterConst.PTR_BM_RIGHT:
			growAlignment = 0x32;
			break;
		case POSPrinterConst.PTR_BM_CENTER:
			growAlignment = 0x31;
			break;
		default:
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					ptrResources.getString("BadParameter"));
		}
		
		// Only the class name Thermal takes the single-command path; every other class uses the
		// banded path in the else branch.
		if (jposSettings.getDeviceClassName().equals("Thermal")) {
			
		    try {
				// bitmapBigHandling fills widthHeight with two sizes and returns one int per image
				// byte. recLineWidth is passed along with the requested width.
				onebuffer = JaiImage.bitmapBigHandling(fileName,
						width, widthHeight, mode, deviceClass.recLineWidth);
				
	
                // The height is split into low and high bytes before the rounding below, so the
                // header carries the height unrounded while the width is sent in bytes. For
                // example, a height of 300 gives low 44 and high 1.
                currHeightLow = widthHeight[1] % 256;
			    img_heightHigh = (widthHeight[1] / 256);
                img_heightLow = currHeightLow;
                
 				
				// Both sizes are rounded up to whole bytes: 385 becomes 49 and 384 becomes 48.
				for (int i = 0; i < 2; i++) {
					if (widthHeight[i] % 8 != 0) 
						widthHeight[i] = (widthHeight[i] / 8) + 1;
					else
						widthHeight[i] /= 8;
				}

		    }  catch (Exception e) {
				throw new JposException(JposConst.JPOS_E_NOEXIST, "Can not load the bitmap file.", e);
		}
		    
			 
		    alignType = growAlignment;
		    byte[] printalign = {0x1b, 0x61, (byte) alignType};
		    byte[] bitmap_head = {0x1d, 0x76, 0x30, 0, (byte)widthHeight[0], 0, (byte)img_heightLow, (byte)img_heightHigh};
		    
		    // For example, a byte width of 48 and a height of 300 give 48 * 300 = 14400 bytes
		    // copied from the loader's output.
		    int datasize = widthHeight[0] * (img_heightHigh*256 + img_heightLow);
	    	
		    byte[] imageBytes = new byte[datasize];

		    for (int i = 0; i < datasize; i++) {
					imageBytes[i] = (byte)onebuffer[i];
		    }
		   

        
				try {
					// Set low status bits block the write. The catch then rewraps the
					// JposException as JPOS_E_NOSERVICE.
					if ((jposSettings.PrinterStatus & 0xf) > 0){
						errorCode = JposConst.JPOS_E_ILLEGAL;
						throw new JposException(errorCode);
					}else {
							if(errorCode == 0) {
								
				    	jNativeCommonPort.writeData(printalign, printalign.length, 10);
				    	jNativeCommonPort.writeData(bitmap_head, bitmap_head.length, 10);
				    	jNativeCommonPort.writeData(imageBytes, imageBytes.length, 10);
							}
					}
						} catch (Exception e) {
							throw new JposException(JposConst.JPOS_E_NOSERVICE,"Can not instantiate device class.", e);
						}
		    
		    
		    return;
		}
		else {
		    // A one-byte buffer that parseprocessData fills from the line feed string. It is
		    // written after each band.
		    feedBuffer = new byte[1];
		    
		    parseData.parseprocessData(lineFeed, feedBuffer, feedBuffer.length);
		     
		  	try {

		  		// This path uses the BMP loader with false and passes no width, so the width
		  		// argument does not affect it.
		  		onebuffer = bitImage.bitmapHandling(fileName, widthHeight, false);
			    
			    for (int i = 0; i < 2; i++) {
					if (widthHeight[i] % 8 != 0) 
						widthHeight[i] = (widthHeight[i] / 8) + 1;
					else
						widthHeight[i] /= 8;
				   }

		  	} catch (Exception e) {
				throw new JposException(JposConst.JPOS_E_NOEXIST, "Can not load the bitmap file.", e);
		  	}
		  	
		    buffer = new byte[onebuffer.length];
		  
		    for (int i = 0; i < onebuffer.length; i++) {
		    	buffer[i] = (byte)onebuffer[i];
		    }

		    // Both values are byte counts times 8, so they are multiples of 8. For example, a
		    // height of 100 rounds to 13 bytes, which is 104.
		    img_width = widthHeight[0] * 8;
		    img_height = widthHeight[1] * 8;
		    
			
		    byte[] graphicWidth = new byte[img_width];
		    // at least one band is printed, even for an image shorter than 8 dots
		    if (img_height < 8) {
		    	splitCount = 1;
		    } else {
		    	// For example, an img_height of 104 gives 13 bands.
		    	splitCount = img_height / 8;
		    	emptyCount = img_height % 8;

		    	if (emptyCount != 0) {
		    		splitCount++;
		    	}
		    }
		    
		    // widthHIgh is the high byte of the column count, while the low 8 bits go in the byte
		    // before it. For example, 384 columns give low byte 0x80 and high byte 1.
		    if (img_width > 255) {
			    widthHIgh = 1;
			} else {
			    widthHIgh = 0;
			}

		    

		    //ALIGN
			alignType = growAlignment;
		    byte[] DRAVALORAlign =  {0x1b,0x61,(byte)(alignType)};
			// The 0x10 setting is written before the first band and the 0x18 one after the last
			// band.
			byte[] DRAVALORWidth16 = { 0x1b,0x33,0x10};
			byte[] DRAVALORWidth24 = { 0x1b,0x33,0x18};
			DRAVALORWidth = new byte[5];
			DRAVALORWidth[0] = 0x1b;
			DRAVALORWidth[1] = 0x2A;
			DRAVALORWidth[2] = 0x01;
			DRAVALORWidth[3] = (byte) (img_width);
			DRAVALORWidth[4] = (byte) (widthHIgh);
			
				
			try {
				
					
					if ((jposSettings.PrinterStatus & 0xf) > 0){
						errorCode = JposConst.JPOS_E_ILLEGAL;
						throw new JposException(errorCode);
					}else {
						if(errorCode == 0) {
					    byte[] basePrint = DRAVALORAlign;
					    jNativeCommonPort.writeData(basePrint, basePrint.length, 10);
					    basePrint = DRAVALORWidth16;
					    jNativeCommonPort.writeData(basePrint, basePrint.length, 10);
					    tempCount = 0;
					    tempCount2 = 0;
					    // Each pass sends the band command, the next img_width bytes of the image
					    // and the line feed buffer, then moves the source offset on by img_width.
					    while (tempCount < splitCount) {
							basePrint = DRAVALORWidth;
							jNativeCommonPort.writeData(basePrint, basePrint.length, 10);
							System.arraycopy(buffer, tempCount2, graphicWidth, 0, img_width);
										
							basePrint = graphicWidth;
							jNativeCommonPort.writeData(basePrint, basePrint.length, 10);
							basePrint = feedBuffer;
							jNativeCommonPort.writeData(basePrint, basePrint.length, 10);
							
							tempCount2 += img_width;
							tempCount++;
					    }
						jNativeCommonPort.writeData(DRAVALORWidth24, DRAVALORWidth24.length, 10);
						}
				}	

			} catch (Exception e) {
				throw new JposException(JposConst.JPOS_E_NOSERVICE,"Can not instantiate device class.", e);
			}
			
		    return;
		}
		
	}


	/**
	 * Parses the text into bytes and writes them at once, whatever the station or transaction
	 * state. The parsed bytes are also printed to standard output as numbers.
	 */
	public synchronized void printImmediate(int station, String data)	throws JposException {
		int errorCode = 0;
		
		
		if (!claimed)
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
		else if (!deviceEnabled)
			throw new JposException(JposConst.JPOS_E_DISABLED);

		// The output array has one byte per input character, and parseprocessData fills it.
		inputDatasize = data.length();
		parseOutput = new byte[data.length()];
		parseData.parseprocessData(data, parseOutput, inputDatasize);
		for(int i = 0 ; i <parseOutput.length; i++) {
			System.out.print(parseOutput[i]);
		}
		
		try {
			// Set low status bits block the write. The catch rewraps this JposException and any
			// port failure as JPOS_E_NOSERVICE.
			if ((jposSettings.PrinterStatus & 0xf) > 0){
				errorCode = JposConst.JPOS_E_ILLEGAL;
				throw new JposException(errorCode);
			}else {
					if (errorCode == 0) {
			jNativeCommonPort.writeData(parseOutput, parseOutput.length, 10);
			jposSettings.incrementOutputID();
			eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
					}
			}
			} catch (Exception e) {
				throw new JposException(JposConst.JPOS_E_NOSERVICE,"Can not instantiate device class.", e);
			}

	}

	/**
	 * Prints receipt text with line setup commands. A setup block is chosen by characters per
	 * line, a spacing command is appended and logos are substituted. The text then takes one of
	 * three routes: text with bitmap markers, text with escape sequences split at each escape and
	 * line feed, or plain text sent after the setup block. In a transaction every piece is queued.
	 */
	public synchronized void printNormal(int station, String data)
			throws JposException {
		// Line setup: ESC E 0, ESC - 0, ESC ! n, GS B 0 / ESC r 0, ESC a 0 (ESC 3 n follows at offset 15)
		byte[] recLineChars42 = { 0x1B, 0x45, 0x30, 0x1B, 0x2D, 0x30, 0x1B, 0x21,
				0x46, 0x1D, 0x42, 0x30, 0x1B, 0x61, 0x30 };
		byte[] recLineChars56 = { 0x1B, 0x45, 0x30, 0x1B, 0x2D, 0x30, 0x1B, 0x21,
				0x47, 0x1D, 0x42, 0x30, 0x1B, 0x61, 0x30 };
		byte[] recLineChars33 = { 0x1B, 0x45, 0x30, 0x1B, 0x2D, 0x30, 0x1B, 0x21,
				0x46, 0x1B, 0x72, 0x30, 0x1B, 0x61, 0x30 };
		byte[] recLineChars40 = { 0x1B, 0x45, 0x30, 0x1B, 0x2D, 0x30, 0x1B, 0x21,
				0x47, 0x1B, 0x72, 0x30, 0x1B, 0x61, 0x30 };

		// GS ! n character sizes for the |2C, |3C and |4C escapes
		byte[] bitmapSetSize2Cmd = { 0x1B, 0x21, 0x47, 0x1D, 0x21, 0x10 };
		byte[] bitmapSetSize3Cmd = { 0x1B, 0x21, 0x47, 0x1D, 0x21, 0x01 };
		byte[] bitmapSetSize4Cmd = { 0x1B, 0x21, 0x47, 0x1D, 0x21, 0x11 };

		// 18 bytes: the 15-byte setup block at offsets 0 to 14 and the 3-byte spacing command at
		// 15 to 17. For a line count outside the switch, the first 15 stay zero.
		byte[] recLineHex = new byte[18];
		byte[] bitmapSize2Cmd = new byte[6];
		byte[] bitmapSize3Cmd = new byte[6];
		byte[] bitmapSize4Cmd = new byte[6];

		String buffer1;

		byte[] buffer_byte;

		double recLineSpacingData = 1;

		int nRet = 0;

		// 1. Device available validation
		if (!claimed) {
			JposException je = new JposException(JPOS_E_NOTCLAIMED);
			throw je;
		} else if (!deviceEnabled) {
			JposException je = new JposException(JPOS_E_DISABLED);
			throw je;
		}

		// LineSize 세팅
		switch (getRecLineChars()) {
		// Only 33, 40, 42 and 56 characters per line select a block.
		case 33:
			System.arraycopy(recLineChars33, 0, recLineHex, 0,
					recLineChars33.length);
			break;

		case 40:
			System.arraycopy(recLineChars40, 0, recLineHex, 0,
					recLineChars40.length);
			break;

		case 42:
			System.arraycopy(recLineChars42, 0, recLineHex, 0,
					recLineChars42.length);
			break;

		case 56:
			System.arraycopy(recLineChars56, 0, recLineHex, 0,
					recLineChars56.length);
			break;

		default:
			break;
		}

		// Set LineSpacing
		if (getMapMode() == PTR_MM_DOTS) {
			recLineSpacingData = deviceClass.recLineSpacing;
		} else if (getMapMode() == PTR_MM_TWIPS) {
			recLineSpacingData = deviceClass.recLineSpacing / 1440.0 * 25.4 / 0.141;
		} else if (getMapMode() == PTR_MM_ENGLISH) {
			recLineSpacingData = deviceClass.recLineSpacing * 0.0254 / 0.141;
		} else if (getMapMode() == PTR_MM_METRIC) {
			recLineSpacingData = deviceClass.recLineSpacing * 0.01 / 0.141;
		}

		// Thermal uses twice the stored spacing and ignores the conversion above. Other classes
		// divide the dots by 3.333, round and add 16: for example, 30 dots give 9 + 16 = 25.
		if (jposSettings.getDeviceClassName().equals("Thermal"))
			recLineSpacingData = deviceClass.recLineSpacing * 2;
		else
			recLineSpacingData = (long) ((recLineSpacingData) / 3.333 + 0.5) + 16;

		// The value must fit in one byte and not be zero: 300 becomes 255 and 0 becomes 1.
		if (recLineSpacingData > 0xFF)
			recLineSpacingData = 0xFF;
		else if (recLineSpacingData == 0)
			recLineSpacingData = 1;

		byte[] byteLineSpc = { 0x1B, 0x33 , (byte)recLineSpacingData };

		// The spacing command goes right after the 15-byte setup block, completing the 18 bytes.
		System.arraycopy(byteLineSpc, 0, recLineHex, 15, byteLineSpc.length);

		// ESC|tL and ESC|bL print the logos that setLogo stored
		if (topLogo != null)
			data = data.replace("\u001b|tL", topLogo);
		if (bottomLogo != null)
			data = data.replace("\u001b|bL", bottomLogo);

		// 2. inputDatasize 설정 for output data
		inputDatasize = data.length();

		parseOutput = new byte[data.length()];

		byte[] buffer_en;
		// buffer_en is the whole text encoded once. The plain and bitmap routes send it, while the
		// escape route encodes each piece again.
		try {
			if (deviceClass.getCharacterSet() == PTR_CS_ASCII)
				buffer_en = data.getBytes("Cp1252");
			else
				buffer_en = data.getBytes(deviceClass.getCP());

		} catch (Exception e) {
			JposException je = new JposException(JPOS_E_NOSERVICE,
					"Can not instantiate device class.", e);
			throw je;
		}

		// Bitmap markers take priority: if either is present, the text takes the bitmap route in
		// the outer else, even when it also holds escape sequences.
		if (data.indexOf(jposSettings.SetBitmapStr1) == -1
				&& data.indexOf(jposSettings.SetBitmapStr2) == -1) {
			// Text containing the escape marker is split at each marker and at each line feed, so
			// every line can be followed by the setup block again.
			if (data.indexOf(jposSettings.EscCommandStr) != -1) {
				// The flag is kept across all escapes of this call
				boolean bIsDoubleHeight = false;

				boolean bLoop = true;

				int nOrigin = 0;

				// Transaction route: every piece is queued as its own entry in the order it would
				// be written.
				if (nTransactionStatus == PTR_TP_TRANSACTION) {
					byte[] recLineBytes;
					try {
						buffer1 = new String(recLineHex);

						if (deviceClass.getCharacterSet() == PTR_CS_ASCII)
							recLineBytes = buffer1.getBytes("Cp1252");
						else
							recLineBytes = buffer1.getBytes(deviceClass
									.getCP());

						// The setup block is queued before the text and again after each line
						// feed, so every line starts with the same settings.
						vTransactionVector.add(recLineBytes);

					} catch (Exception e) {
						JposException je = new JposException(
								JPOS_E_NOSERVICE,
								"Can not instantiate device class.", e);
						throw je;
					}

					// index is the first escape, and the text before it is queued line by line.
					int index = data.indexOf(jposSettings.EscCommandStr);

					// An escape at 0 means there is no leading text.
					if (index != 0) {
						try {
							int i = 0;
							int nPos = 0;
							String temp1;

							String temp = data.substring(nOrigin, index);

							int nTemp = temp.length();

							// Each line feed closes a piece that includes it, and the setup block
							// follows. For example, "ab\ncd" queues "ab\n", the setup block and
							// then "cd".
							for (i = 0; i < nTemp; i++) {
								switch (0xFF & temp.charAt(i)) {
								// Line feed: the line setup is repeated after each line
								case 0x0A:

									temp1 = temp.substring(nPos, i + 1);

									if (deviceClass.getCharacterSet() == PTR_CS_ASCII)
										buffer_byte = temp1.getBytes("Cp1252");
									else
										buffer_byte = temp1.getBytes(deviceClass
												.getCP());

									vTransactionVector.add(buffer_byte);
									vTransactionVector.add(recLineBytes);

									nPos = i + 1;

									break;

								}
							}

							// Text after the last line feed is queued without a setup block after
							// it.
							if (nPos != nTemp) {
								temp1 = temp.substring(nPos, i);

								if (deviceClass.getCharacterSet() == PTR_CS_ASCII)
									buffer_byte = temp1.getBytes("Cp1252");
								else
									buffer_byte = temp1.getBytes(deviceClass
											.getCP());

								vTransactionVector.add(buffer_byte);

							}

						} catch (Exception e) {
							JposException je = new JposException(
									JPOS_E_NOSERVICE,
									"Can not instantiate device class.", e);
							throw je;

						}
					}

					// The search starts one past the current escape, so indexOf finds the next one
					// rather than the same one.
					int nSearch = index + 1;

					byte[] commandStr = new byte[5];

					while (bLoop) {

						int nextIndex = data.indexOf(jposSettings.EscCommandStr,
								nSearch);

						// With no further escape, the segment runs to the end of the text and this
						// pass is the last.
						if (nextIndex == -1) {
							bLoop = false;

							nextIndex = data.length();
						}

						int state = 0;
						byte escCommand = 0;
						byte nFlag1 = 0;
						byte nFlag2 = 0;

						int nNumber = 0;
						int parin = 0;
						int nCommand = 0;

						// The escape body is read from two characters past the marker, and the
						// character at index + 1 must be '|' for it to be parsed.
						int locBuffer = index + 2;

						if ((0xFF & data.charAt(index + 1)) == '|') {

							// At 56 characters per line, a number followed directly by 'C' sends a
							// fixed size command and skips the command lookup for that escape.
							if (getRecLineChars() == 56) {
								boolean modeEscCommand = false;

								while (state != 3) {
									byte ch = (byte) data.charAt(locBuffer);
									locBuffer++;

									if (ch == '!') {
										bIsDoubleHeight = true;
										continue;
									}

									// number for height or width
									if (ch >= '0' && ch <= '9') {
										parin = 1;

										nNumber = 10 * nNumber + (ch - '0');

										// The lookahead at locBuffer is already past the digit, so
										// "|2C" matches on the digit 2. "|12C" checks for 'C' only
										// after the last digit, with nNumber 12, which no case
										// handles.
										if ((0xFF & data.charAt(locBuffer)) == 'C') {

											switch (nNumber) {

											case 2:
												try {
													System.arraycopy(bitmapSetSize2Cmd, 0, bitmapSize2Cmd, 0, bitmapSetSize2Cmd.length);

													buffer1 = new String(bitmapSize2Cmd);

													if (deviceClass.getCharacterSet() == PTR_CS_ASCII)
														buffer_byte = buffer1.getBytes("Cp1252");
													else
														buffer_byte = buffer1.getBytes(deviceClass.getCP());

													vTransactionVector.add(buffer_byte);

												} catch (Exception e) {
													JposException je = new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
													throw je;
												}

												break;

											case 3:
												try {
													System.arraycopy(bitmapSetSize3Cmd, 0, bitmapSize3Cmd, 0, bitmapSetSize3Cmd.length);

													buffer1 = new String(bitmapSize3Cmd);

													if (deviceClass.getCharacterSet() == PTR_CS_ASCII)
														buffer_byte = buffer1.getBytes("Cp1252");
													else
														buffer_byte = buffer1.getBytes(deviceClass.getCP());

													vTransactionVector.add(buffer_byte);

												} catch (Exception e) {
													JposException je = new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
													throw je;
												}

												break;

											case 4:
												try {
													System.arraycopy(bitmapSetSize4Cmd, 0, bitmapSize4Cmd, 0, bitmapSetSize4Cmd.length);

													buffer1 = new String(bitmapSize4Cmd);

													if (deviceClass.getCharacterSet() == PTR_CS_ASCII)
														buffer_byte = buffer1.getBytes("Cp1252");
													else
														buffer_byte = buffer1.getBytes(deviceClass.getCP());

													vTransactionVector.add(buffer_byte);

												} catch (Exception e) {
													JposException je = new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
													throw je;
												}

												break;

											default:

												break;
											}

											// Set for any number followed by 'C', even one the
											// switch ignores, so that escape gets no looked-up
											// command.
											modeEscCommand = true;
										}
										continue;
									}

									// lower char
									if (ch >= 'a' && ch <= 'z') {
										if (state == 0) {
											nFlag1 = ch;
											state = 1;
										} else {
											nFlag2 = ch;
											state = 2;
										}
										continue;
									}

									// upper char ends the escape
									if (ch >= 'A' && ch <= 'Z') {
										escCommand = ch;
										state = 3;
									}
								}

								// Without a size escape, the parsed parts go to the parser, which
								// fills the 5-byte commandStr, and all five bytes are queued.
								if (!modeEscCommand) {
									parseData.CheckCommandAndGetPrinterCommand(
											escCommand, nFlag1, nFlag2, parin,
											bIsDoubleHeight, commandStr,
											nCommand, parin, nNumber);

									try {

										buffer1 = new String(commandStr);

										if (deviceClass.getCharacterSet() == PTR_CS_ASCII)
											buffer_byte = buffer1.getBytes("Cp1252");
										else
											buffer_byte = buffer1.getBytes(deviceClass.getCP());

										vTransactionVector.add(buffer_byte);

									} catch (Exception e) {
										JposException je = new JposException(
												JPOS_E_NOSERVICE,
												"Can not instantiate device class.",
												e);
										throw je;
									}

								}

							} else {

								// The scan reads until the first uppercase letter: '!' sets double
								// height, digits build nNumber, the first lowercase letter goes to
								// nFlag1 and later ones to nFlag2. For example, "|3lF" gives
								// nNumber 3, nFlag1 'l' and command 'F'.
								while (state != 3) {
									byte ch = (byte) data.charAt(locBuffer);
									locBuffer++;

									if (ch == '!') {
										bIsDoubleHeight = true;
										continue;
									}

									// number for height or width
									if (ch >= '0' && ch <= '9') {
										parin = 1;
										nNumber = 10 * nNumber + (ch - '0');
										continue;
									}

									// lower char
									if (ch >= 'a' && ch <= 'z') {
										if (state == 0) {
											nFlag1 = ch;
											state = 1;
										} else {
											nFlag2 = ch;
											state = 2;
										}
										continue;
									}

									// upper char ends the escape
									if (ch >= 'A' && ch <= 'Z') {
										escCommand = ch;
										state = 3;
									}
								}

								parseData.CheckCommandAndGetPrinterCommand(
										escCommand, nFlag1, nFlag2, parin,
										bIsDoubleHeight, commandStr, nCommand,
										parin, nNumber);

								try {

									buffer1 = new String(commandStr);

									if (deviceClass.getCharacterSet() == PTR_CS_ASCII)
										buffer_byte = buffer1.getBytes("Cp1252");
									else
										buffer_byte = buffer1.getBytes(deviceClass.getCP());

									vTransactionVector.add(buffer_byte);
								} catch (Exception e) {
									JposException je = new JposException(
											JPOS_E_NOSERVICE,
											"Can not instantiate device class.",
											e);
									throw je;
								}

							}

							// Text after the escape body, up to the next escape, is split at line
							// feeds like the leading text.
							if (locBuffer != nextIndex) {

								try {
									int i = 0;
									int nPos = 0;
									String temp1;

									String temp = data.substring(locBuffer,
											nextIndex);

									int nTemp = temp.length();

									for (i = 0; i < nTemp; i++) {
										switch (0xFF & temp.charAt(i)) {
										case 0x0A:

											temp1 = temp.substring(nPos, i + 1);

											if (deviceClass.getCharacterSet() == PTR_CS_ASCII)
												buffer_byte = temp1.getBytes("Cp1252");
											else
												buffer_byte = temp1.getBytes(deviceClass.getCP());

											vTransactionVector.add(buffer_byte);

											vTransactionVector.add(recLineBytes);

											nPos = i + 1;

											break;

										}
									}

									if (nPos != nTemp) {
										temp1 = temp.substring(nPos, i);

										if (deviceClass.getCharacterSet() == PTR_CS_ASCII)
											buffer_byte = temp1.getBytes("Cp1252");
										else
											buffer_byte = temp1.getBytes(deviceClass.getCP());

										vTransactionVector.add(buffer_byte);

									}

								} catch (Exception e) {
									JposException je = new JposException(
											JPOS_E_NOSERVICE,
											"Can not instantiate device class.",
											e);
									throw je;

								}
							}

						}

						else {

							try {
								int i = 0;
								int nPos = 0;
								String temp1;

								// Without '|' the segment starts at the marker itself, so the
								// marker is sent as text.
								String temp = data.substring(index, nextIndex);

								int nTemp = temp.length();

								for (i = 0; i < nTemp; i++) {
									switch (0xFF & temp.charAt(i)) {
									case 0x0A:

										temp1 = temp.substring(nPos, i + 1);

										if (deviceClass.getCharacterSet() == PTR_CS_ASCII)
											buffer_byte = temp1.getBytes("Cp1252");
										else
											buffer_byte = temp1.getBytes(deviceClass.getCP());

										vTransactionVector.add(buffer_byte);
										vTransactionVector.add(recLineBytes);

										nPos = i + 1;

										break;

									}
								}

								if (nPos != nTemp) {
									temp1 = temp.substring(nPos, i);

									if (deviceClass.getCharacterSet() == PTR_CS_ASCII)
										buffer_byte = temp1.getBytes("Cp1252");
									else
										buffer_byte = temp1.getBytes(deviceClass
												.getCP());

									vTransactionVector.add(buffer_byte);

								}

							} catch (Exception e) {
								JposException je = new JposException(
										JPOS_E_NOSERVICE,
										"Can not instantiate device class.", e);
								throw je;

							}

						}

						// Move to the next escape. The loop ends after the segment that runs to
						// the end of the text.
						index = nextIndex;
						nSearch = index + 1;

					} // while문 끝

				} // transaction의 종료부분

				else {
					// Outside a transaction, the setup block is encoded once for repeating after
					// line feeds, while its first copy is written as the raw 18 bytes.
					byte[] recLineBytes;
					try {
						buffer1 = new String(recLineHex);

						if (deviceClass.getCharacterSet() == PTR_CS_ASCII)
							recLineBytes = buffer1.getBytes("Cp1252");
						else
							recLineBytes = buffer1.getBytes(deviceClass.getCP());
					} catch (Exception e) {
						JposException je = new JposException(
								JPOS_E_NOSERVICE,
								"Can not instantiate device class.", e);
						throw je;
					}

					if (asyncMode) {

						// Status is checked once, before any write. The pieces below go out
						// without further status checks.
						if ((jposSettings.PrinterStatus & 0x0F) > 0) {
							JposException je = new JposException(JPOS_E_ILLEGAL);
							throw je;
						}

						if (nRet != 0) {
							return;
						}

						try {
							jNativeCommonPort.writeData(recLineHex,
									recLineHex.length, 10L);
						} catch (Exception e) {
							JposException je = new JposException(
									JPOS_E_NOSERVICE,
									"Can not instantiate device class.", e);
							throw je;
						}

						int index = data.indexOf(jposSettings.EscCommandStr);

						if (index != 0) {

							try {
								int i = 0;
								int nPos = 0;
								String temp1;

								String temp = data.substring(nOrigin, index);

								int nTemp = temp.length();

								for (i = 0; i < nTemp; i++) {
									switch (0xFF & temp.charAt(i)) {
									case 0x0A:

										temp1 = temp.substring(nPos, i + 1);

										if (deviceClass.getCharacterSet() == PTR_CS_ASCII)
											buffer_byte = temp1.getBytes("Cp1252");
										else
											buffer_byte = temp1.getBytes(deviceClass.getCP());

										jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);

										jNativeCommonPort.writeData(recLineBytes, recLineBytes.length, 10L);

										nPos = i + 1;

										break;

									}
								}

								if (nPos != nTemp) {
									temp1 = temp.substring(nPos, i);

									if (deviceClass.getCharacterSet() == PTR_CS_ASCII)
										buffer_byte = temp1.getBytes("Cp1252");
									else
										buffer_byte = temp1.getBytes(deviceClass
												.getCP());

									jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);

								}

							} catch (Exception e) {
								JposException je = new JposException(
										JPOS_E_NOSERVICE,
										"Can not instantiate device class.", e);
								throw je;

							}
						}

						int nSearch = index + 1;

						byte[] commandStr = new byte[5];

						while (bLoop) {

							int nextIndex = data.indexOf(jposSettings.EscCommandStr,
									nSearch);

							if (nextIndex == -1) {
								bLoop = false;

								nextIndex = data.length();
							}

							int state = 0;
							byte escCommand = 0;
							byte nFlag1 = 0;
							byte nFlag2 = 0;

							int nNumber = 0;
							int parin = 0;
							int nCommand = 0;

							int locBuffer = index + 2;

							if ((0xFF & data.charAt(index + 1)) == '|') {

								if (getRecLineChars() == 56) {
									boolean modeEscCommand = false;

									while (state != 3) {
										byte ch = (byte) data.charAt(locBuffer);
										locBuffer++;

										if (ch == '!') {
											bIsDoubleHeight = true;
											continue;
										}

										// number of height or width
										if (ch >= '0' && ch <= '9') {
											parin = 1;

											nNumber = 10 * nNumber + (ch - '0');

											if ((0xFF & data.charAt(locBuffer)) == 'C') {

												switch (nNumber) {

												case 2:
													try {
														System.arraycopy(bitmapSetSize2Cmd, 0, bitmapSize2Cmd, 0, bitmapSetSize2Cmd.length);

														buffer1 = new String(bitmapSize2Cmd);

														if (deviceClass.getCharacterSet() == PTR_CS_ASCII)
															buffer_byte = buffer1.getBytes("Cp1252");
														else
															buffer_byte = buffer1.getBytes(deviceClass.getCP());

														jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);

													} catch (Exception e) {
														JposException je = new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
														throw je;
													}

													break;

												case 3:
													try {
														System.arraycopy(bitmapSetSize3Cmd, 0, bitmapSize3Cmd, 0, bitmapSetSize3Cmd.length);

														buffer1 = new String(bitmapSize3Cmd);

														if (deviceClass.getCharacterSet() == PTR_CS_ASCII)
															buffer_byte = buffer1.getBytes("Cp1252");
														else
															buffer_byte = buffer1.getBytes(deviceClass.getCP());

														jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);

													} catch (Exception e) {
														JposException je = new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
														throw je;
													}

													break;

												case 4:
													try {
														System.arraycopy(bitmapSetSize4Cmd, 0, bitmapSize4Cmd, 0, bitmapSetSize4Cmd.length);

														buffer1 = new String(bitmapSize4Cmd);

														if (deviceClass.getCharacterSet() == PTR_CS_ASCII)
															buffer_byte = buffer1.getBytes("Cp1252");
														else
															buffer_byte = buffer1.getBytes(deviceClass.getCP());

														jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);

													} catch (Exception e) {
														JposException je = new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
														throw je;
													}

													break;

												default:

													break;
												}

												modeEscCommand = true;
											}
											continue;
										}

										// lower char
										if (ch >= 'a' && ch <= 'z') {
											if (state == 0) {
												nFlag1 = ch;
												state = 1;
											} else {
												nFlag2 = ch;
												state = 2;
											}
											continue;
										}

										// upper char ends the escape
										if (ch >= 'A' && ch <= 'Z') {
											escCommand = ch;
											state = 3;
										}
									}

									if (!modeEscCommand) {
										parseData.CheckCommandAndGetPrinterCommand(
												escCommand, nFlag1, nFlag2, parin,
												bIsDoubleHeight, commandStr,
												nCommand, parin, nNumber);

										try {

											buffer1 = new String(commandStr);

											if (deviceClass.getCharacterSet() == PTR_CS_ASCII)
												buffer_byte = buffer1.getBytes("Cp1252");
											else
												buffer_byte = buffer1.getBytes(deviceClass.getCP());

											jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);
										} catch (Exception e) {
											JposException je = new JposException(
													JPOS_E_NOSERVICE,
													"Can not instantiate device class.",
													e);
											throw je;
										}

									}

								} else {

									while (state != 3) {
										byte ch = (byte) data.charAt(locBuffer);
										locBuffer++;

										if (ch == '!') {
											bIsDoubleHeight = true;
											continue;
										}

										// number for height or width
										if (ch >= '0' && ch <= '9') {
											parin = 1;
											nNumber = 10 * nNumber + (ch - '0');
											continue;
										}

										// lower char
										if (ch >= 'a' && ch <= 'z') {
											if (state == 0) {
												nFlag1 = ch;
												state = 1;
											} else {
												nFlag2 = ch;
												state = 2;
											}
											continue;
										}

										// upper char ends the escape
										if (ch >= 'A' && ch <= 'Z') {
											escCommand = ch;
											state = 3;
										}
									}

									parseData.CheckCommandAndGetPrinterCommand(
											escCommand, nFlag1, nFlag2, parin,
											bIsDoubleHeight, commandStr,
											nCommand, parin, nNumber);

									try {

										buffer1 = new String(commandStr);

										if (deviceClass.getCharacterSet() == PTR_CS_ASCII)
											buffer_byte = buffer1.getBytes("Cp1252");
										else
											buffer_byte = buffer1.getBytes(deviceClass.getCP());

										jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);
									} catch (Exception e) {
										JposException je = new JposException(
												JPOS_E_NOSERVICE,
												"Can not instantiate device class.",
												e);
										throw je;
									}

								}

								if (locBuffer != nextIndex) {

									try {
										int i = 0;
										int nPos = 0;
										String temp1;

										String temp = data.substring(locBuffer,
												nextIndex);

										int nTemp = temp.length();

										for (i = 0; i < nTemp; i++) {
											switch (0xFF & temp.charAt(i)) {
											case 0x0A:

												temp1 = temp.substring(nPos, i + 1);

												if (deviceClass.getCharacterSet() == PTR_CS_ASCII)
													buffer_byte = temp1.getBytes("Cp1252");
												else
													buffer_byte = temp1.getBytes(deviceClass.getCP());

												jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);

												jNativeCommonPort.writeData(recLineBytes, recLineBytes.length, 10L);

												nPos = i + 1;

												break;

											}
										}

										if (nPos != nTemp) {
											temp1 = temp.substring(nPos, i);

											if (deviceClass.getCharacterSet() == PTR_CS_ASCII)
												buffer_byte = temp1.getBytes("Cp1252");
											else
												buffer_byte = temp1.getBytes(deviceClass.getCP());

											jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);

										}

									} catch (Exception e) {
										JposException je = new JposException(
												JPOS_E_NOSERVICE,
												"Can not instantiate device class.",
												e);
										throw je;

									}
								}

							}

							else {

								try {
									int i = 0;
									int nPos = 0;
									String temp1;

									String temp = data.substring(index,
											nextIndex);

									int nTemp = temp.length();

									for (i = 0; i < nTemp; i++) {
										switch (0xFF & temp.charAt(i)) {
										case 0x0A:

											temp1 = temp.substring(nPos, i + 1);

											if (deviceClass.getCharacterSet() == PTR_CS_ASCII)
												buffer_byte = temp1.getBytes("Cp1252");
											else
												buffer_byte = temp1.getBytes(deviceClass.getCP());

											jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);

											jNativeCommonPort.writeData(recLineBytes, recLineBytes.length, 10L);

											nPos = i + 1;

											break;

										}
									}

									if (nPos != nTemp) {
										temp1 = temp.substring(nPos, i);

										if (deviceClass.getCharacterSet() == PTR_CS_ASCII)
											buffer_byte = temp1.getBytes("Cp1252");
										else
											buffer_byte = temp1.getBytes(deviceClass.getCP());

										jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);

									}

								} catch (Exception e) {
									JposException je = new JposException(
											JPOS_E_NOSERVICE,
											"Can not instantiate device class.",
											e);
									throw je;

								}

							}

							index = nextIndex;
							nSearch = index + 1;

						} // while문 끝

						try {
							// One output-complete event is raised for the whole call, after every
							// piece has been written.
							jposSettings.incrementOutputID();
							eventControl
									.setOutputCompleteEventQueue(jposSettings.getOutputID());
						} catch (Exception e) {
							JposException je = new JposException(
									JPOS_E_NOSERVICE,
									"Can not instantiate device class.", e);
							throw je;
						}

					}

					else {

						// Same sequence as the asynchronous branch above, step for step.
						if ((jposSettings.PrinterStatus & 0x0F) > 0) {
							JposException je = new JposException(JPOS_E_ILLEGAL);
							throw je;
						}

						if (nRet != 0) {
							return;
						}

						try {
							jNativeCommonPort.writeData(recLineHex,
														recLineHex.length, 10L);
						} catch (Exception e) {
							JposException je = new JposException(
									JPOS_E_NOSERVICE,
									"Can not instantiate device class.", e);
							throw je;
						}

						int index = data.indexOf(jposSettings.EscCommandStr);

						if (index != 0) {

							try {
								int i = 0;
								int nPos = 0;
								String temp1;

								String temp = data.substring(nOrigin, index);

								int nTemp = temp.length();

								for (i = 0; i < nTemp; i++) {
									switch (0xFF & temp.charAt(i)) {
									case 0x0A:

										temp1 = temp.substring(nPos, i + 1);

										if (deviceClass.getCharacterSet() == PTR_CS_ASCII)
											buffer_byte = temp1.getBytes("Cp1252");
										else
											buffer_byte = temp1.getBytes(deviceClass.getCP());

										jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);

										jNativeCommonPort.writeData(recLineBytes, recLineBytes.length, 10L);

										nPos = i + 1;

										break;

									}
								}

								if (nPos != nTemp) {
									temp1 = temp.substring(nPos, i);

									if (deviceClass.getCharacterSet() == PTR_CS_ASCII)
										buffer_byte = temp1.getBytes("Cp1252");
									else
										buffer_byte = temp1.getBytes(deviceClass
												.getCP());

									jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);

								}

							} catch (Exception e) {
								JposException je = new JposException(
										JPOS_E_NOSERVICE,
										"Can not instantiate device class.", e);
								throw je;

							}
						}

						int nSearch = index + 1;

						byte[] commandStr = new byte[5];

						while (bLoop) {

							int nextIndex = data.indexOf(jposSettings.EscCommandStr,
									nSearch);

							if (nextIndex == -1) {
								bLoop = false;

								nextIndex = data.length();
							}

							int state = 0;
							byte escCommand = 0;
							byte nFlag1 = 0;
							byte nFlag2 = 0;

							int nNumber = 0;
							int parin = 0;
							int nCommand = 0;

							int locBuffer = index + 2;

							if ((0xFF & data.charAt(index + 1)) == '|') {

								if (getRecLineChars() == 56) {
									boolean modeEscCommand = false;

									while (state != 3) {
										byte ch = (byte) data.charAt(locBuffer);
										locBuffer++;

										if (ch == '!') {
											bIsDoubleHeight = true;
											continue;
										}

										// number of height or width
										if (ch >= '0' && ch <= '9') {
											parin = 1;

											nNumber = 10 * nNumber + (ch - '0');

											if ((0xFF & data.charAt(locBuffer)) == 'C') {

												switch (nNumber) {

												case 2:
													try {
														System.arraycopy(bitmapSetSize2Cmd, 0, bitmapSize2Cmd, 0, bitmapSetSize2Cmd.length);

														buffer1 = new String(bitmapSize2Cmd);

														if (deviceClass.getCharacterSet() == PTR_CS_ASCII)
															buffer_byte = buffer1.getBytes("Cp1252");
														else
															buffer_byte = buffer1.getBytes(deviceClass.getCP());

														jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);

													} catch (Exception e) {
														JposException je = new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
														throw je;
													}

													break;

												case 3:
													try {
														System.arraycopy(bitmapSetSize3Cmd, 0, bitmapSize3Cmd, 0, bitmapSetSize3Cmd.length);

														buffer1 = new String(bitmapSize3Cmd);

														if (deviceClass.getCharacterSet() == PTR_CS_ASCII)
															buffer_byte = buffer1.getBytes("Cp1252");
														else
															buffer_byte = buffer1.getBytes(deviceClass.getCP());

														jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);

													} catch (Exception e) {
														JposException je = new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
														throw je;
													}

													break;

												case 4:
													try {
														System.arraycopy(bitmapSetSize4Cmd, 0, bitmapSize4Cmd, 0, bitmapSetSize4Cmd.length);

														buffer1 = new String(bitmapSize4Cmd);

														if (deviceClass.getCharacterSet() == PTR_CS_ASCII)
															buffer_byte = buffer1.getBytes("Cp1252");
														else
															buffer_byte = buffer1.getBytes(deviceClass.getCP());

														jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);

													} catch (Exception e) {
														JposException je = new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
														throw je;
													}

													break;

												default:

													break;
												}

												modeEscCommand = true;
											}
											continue;
										}

										// lower char
										if (ch >= 'a' && ch <= 'z') {
											if (state == 0) {
												nFlag1 = ch;
												state = 1;
											} else {
												nFlag2 = ch;
												state = 2;
											}
											continue;
										}

										// upper char ends the escape
										if (ch >= 'A' && ch <= 'Z') {
											escCommand = ch;
											state = 3;
										}
									}

									if (!modeEscCommand) {
										parseData.CheckCommandAndGetPrinterCommand(
												escCommand, nFlag1, nFlag2, parin,
												bIsDoubleHeight, commandStr,
												nCommand, parin, nNumber);

										try {

											buffer1 = new String(commandStr);

											if (deviceClass.getCharacterSet() == PTR_CS_ASCII)
												buffer_byte = buffer1.getBytes("Cp1252");
											else
												buffer_byte = buffer1.getBytes(deviceClass.getCP());

											jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);

										} catch (Exception e) {
											JposException je = new JposException(
													JPOS_E_NOSERVICE,
													"Can not instantiate device class.",
													e);
											throw je;
										}

									}

								} else {

									while (state != 3) {
										byte ch = (byte) data.charAt(locBuffer);
										locBuffer++;

										if (ch == '!') {
											bIsDoubleHeight = true;
											continue;
										}

										// number for height or width
										if (ch >= '0' && ch <= '9') {
											parin = 1;
											nNumber = 10 * nNumber + (ch - '0');
											continue;
										}

										// lower char
										if (ch >= 'a' && ch <= 'z') {
											if (state == 0) {
												nFlag1 = ch;
												state = 1;
											} else {
												nFlag2 = ch;
												state = 2;
											}
											continue;
										}

										// upper char ends the escape
										if (ch >= 'A' && ch <= 'Z') {
											escCommand = ch;
											state = 3;
										}
									}

									parseData.CheckCommandAndGetPrinterCommand(
											escCommand, nFlag1, nFlag2, parin,
											bIsDoubleHeight, commandStr,
											nCommand, parin, nNumber);

									try {

										buffer1 = new String(commandStr);

										if (deviceClass.getCharacterSet() == PTR_CS_ASCII)
											buffer_byte = buffer1.getBytes("Cp1252");
										else
											buffer_byte = buffer1.getBytes(deviceClass.getCP());

										jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);
									} catch (Exception e) {
										JposException je = new JposException(
												JPOS_E_NOSERVICE,
												"Can not instantiate device class.",
												e);
										throw je;
									}

								}

								if (locBuffer != nextIndex) {

									try {
										int i = 0;
										int nPos = 0;
										String temp1;

										String temp = data.substring(locBuffer,
												nextIndex);

										int nTemp = temp.length();

										for (i = 0; i < nTemp; i++) {
											switch (0xFF & temp.charAt(i)) {
											case 0x0A:

												temp1 = temp.substring(nPos, i + 1);

												if (deviceClass.getCharacterSet() == PTR_CS_ASCII)
													buffer_byte = temp1.getBytes("Cp1252");
												else
													buffer_byte = temp1.getBytes(deviceClass.getCP());

												jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);

												jNativeCommonPort.writeData(recLineBytes, recLineBytes.length, 10L);

												nPos = i + 1;

												break;

											}
										}

										if (nPos != nTemp) {
											temp1 = temp.substring(nPos, i);

											if (deviceClass.getCharacterSet() == PTR_CS_ASCII)
												buffer_byte = temp1.getBytes("Cp1252");
											else
												buffer_byte = temp1.getBytes(deviceClass.getCP());

											jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);

										}

									} catch (Exception e) {
										JposException je = new JposException(
												JPOS_E_NOSERVICE,
												"Can not instantiate device class.",
												e);
										throw je;

									}
								}

							}

							else {

								try {
									int i = 0;
									int nPos = 0;
									String temp1;

									String temp = data.substring(index,
											nextIndex);

									int nTemp = temp.length();

									for (i = 0; i < nTemp; i++) {
										switch (0xFF & temp.charAt(i)) {
										case 0x0A:

											temp1 = temp.substring(nPos, i + 1);

											if (deviceClass.getCharacterSet() == PTR_CS_ASCII)
												buffer_byte = temp1.getBytes("Cp1252");
											else
												buffer_byte = temp1.getBytes(deviceClass.getCP());

											jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);

											jNativeCommonPort.writeData(recLineBytes, recLineBytes.length, 10L);

											nPos = i + 1;

											break;

										}
									}

									if (nPos != nTemp) {
										temp1 = temp.substring(nPos, i);

										if (deviceClass.getCharacterSet() == PTR_CS_ASCII)
											buffer_byte = temp1.getBytes("Cp1252");
										else
											buffer_byte = temp1.getBytes(deviceClass.getCP());

										jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);

									}

								} catch (Exception e) {
									JposException je = new JposException(
											JPOS_E_NOSERVICE,
											"Can not instantiate device class.",
											e);
									throw je;

								}

							}

							index = nextIndex;
							nSearch = index + 1;

						} // while문 끝

						try {
							jposSettings.incrementOutputID();
							eventControl
									.setOutputCompleteEventQueue(jposSettings.getOutputID());
						} catch (Exception e) {
							JposException je = new JposException(
									JPOS_E_NOSERVICE,
									"Can not instantiate device class.", e);
							throw je;
						}

					}

				}

			}

			else if (nTransactionStatus == PTR_TP_TRANSACTION) {

				// Plain text in a transaction is queued as two entries: the encoded setup block
				// and the whole encoded text.
				try {
					buffer1 = new String(recLineHex);

					if (deviceClass.getCharacterSet() == PTR_CS_ASCII)
						buffer_byte = buffer1.getBytes("Cp1252");
					else
						buffer_byte = buffer1.getBytes(deviceClass.getCP());

					vTransactionVector.add(buffer_byte);
					vTransactionVector.add(buffer_en);
				} catch (Exception e) {
					JposException je = new JposException(JPOS_E_NOSERVICE,
							"Can not instantiate device class.", e);
					throw je;
				}

			} else if (asyncMode) {

				// Plain text is written as the raw setup block followed by the whole encoded text,
				// then one output-complete event is queued.
				if ((jposSettings.PrinterStatus & 0x0F) > 0) {
					JposException je = new JposException(JPOS_E_ILLEGAL);
					throw je;
				}

				if (nRet != 0) {
					return;
				}

				try {
					jNativeCommonPort.writeData(recLineHex, recLineHex.length, 10L);
					jNativeCommonPort.writeData(buffer_en, buffer_en.length, 10L);
					jposSettings.incrementOutputID();
					eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
				} catch (Exception e) {
					JposException je = new JposException(JPOS_E_NOSERVICE,
							"Can not instantiate device class.", e);
					throw je;
				}

			} else {

				if ((jposSettings.PrinterStatus & 0x0F) > 0) {
					JposException je = new JposException(JPOS_E_ILLEGAL);
					throw je;
				}

				if (nRet != 0) {
					return;
				}

				try {
					jNativeCommonPort.writeData(recLineHex, recLineHex.length, 10L);
					jNativeCommonPort.writeData(buffer_en, buffer_en.length, 10L);
					jposSettings.incrementOutputID();
					eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
				} catch (Exception e) {
					JposException je = new JposException(JPOS_E_NOSERVICE,
							"Can not instantiate device class.", e);
					throw je;
				}

			}

		}

		else { // 이미지가 있을 때

			// In a transaction the text is queued with its markers still in it, and
			// transactionPrint or printTransactionData expands them later.
			if (nTransactionStatus == PTR_TP_TRANSACTION) {

				try {
					buffer1 = new String(recLineHex);

					if (deviceClass.getCharacterSet() == PTR_CS_ASCII)
						buffer_byte = buffer1.getBytes("Cp1252");
					else
						buffer_byte = buffer1.getBytes(deviceClass.getCP());

					vTransactionVector.add(buffer_byte);
					vTransactionVector.add(buffer_en);
				} catch (Exception e) {
					JposException je = new JposException(JPOS_E_NOSERVICE,
							"Can not instantiate device class.", e);
					throw je;
				}

			} else {
				if (asyncMode) {
					// A JposException thrown inside this try, such as the JPOS_E_ILLEGAL for
					// printer status or for a zero return from writeData, reaches the caller as
					// it is. Any other failure becomes JPOS_E_NOSERVICE with it as the cause.
					try {

						if ((jposSettings.PrinterStatus & 0x0F) > 0) {
							JposException je = new JposException(JPOS_E_ILLEGAL);
							throw je;
						}

						// nRet is 0 here, so the bitmap writes below always run once the status
						// check passes.
						if (nRet == 0) {

							if (jNativeCommonPort.writeData(recLineHex, recLineHex.length, 10L) == 0) {
								JposException je = new JposException(JPOS_E_ILLEGAL);
								throw je;
							}

							// ESC|1B prints slot 1 (index 0) and ESC|2B slot 2 (index 1).
							int nSlot = (data.indexOf(jposSettings.SetBitmapStr1) != -1) ? 0 : 1;
							String bitmapTag = (nSlot == 0) ? jposSettings.SetBitmapStr1 : jposSettings.SetBitmapStr2;
							// Only the first marker found is expanded. Any later marker in the
							// same text is sent as plain bytes.
							if ((nSlot == 0 ? jposSettings.m_BitmapFilename1 : jposSettings.m_BitmapFilename2) != null) {
								// The stored logo is downloaded once, until the flag is reset.
								// The printer holds one downloaded image, so the other slot's
								// flag is cleared.
								if (jposSettings.m_BitmapCtrl[nSlot] == 0
										&& jNativeCommonPort.writeData(nSlot == 0 ? jposSettings.m_BitmapData1 : jposSettings.m_BitmapData2,
												jposSettings.m_BitmapDataSize[nSlot], 10L) != 0) {
									// If the download write returns 0, both flags keep their
									// values and the marker is still expanded below.
									jposSettings.m_BitmapCtrl[nSlot] = 1;
									jposSettings.m_BitmapCtrl[1 - nSlot] = 0;
								}

								// The 4-char logo tag becomes alignment (3 bytes) and print command (6 bytes)
								byte[] logoData = new byte[buffer_en.length + 5];
								// The tag is 4 chars and is replaced by 9 bytes, so the output is
								// 5 bytes longer than the encoded data. For example, "AB" + tag +
								// "CD" (8 bytes) gives 13 bytes: 2 text, 3 alignment, 6 print
								// command, 2 text.
								int nBitmapPos = new String(buffer_en, "ISO-8859-1").indexOf(bitmapTag);
								// nBitmapPos is a byte offset into buffer_en, because the tag was
								// searched in those bytes read as ISO-8859-1.
								int nAfterTag = nBitmapPos + 4;
								// The offsets and lengths are those of the text in the device
								// code page, as the text paths send it.
								byte[] dataBytes = buffer_en;
								int nLength = dataBytes.length;

								System.arraycopy(dataBytes, 0, logoData, 0, nBitmapPos);

								// An alignment outside the three cases leaves the 3 bytes as zeros
								// from the new array.
								switch (jposSettings.m_BitmapAlignment[nSlot]) {
								case PTR_BM_RIGHT:
									System.arraycopy(jposSettings.RightAlign, 0, logoData, nBitmapPos, 3);
									break;
								case PTR_BM_CENTER:
									System.arraycopy(jposSettings.CenterAlign, 0, logoData, nBitmapPos, 3);
									break;
								case PTR_BM_LEFT:
									System.arraycopy(jposSettings.LeftAlign, 0, logoData, nBitmapPos, 3);
									break;
								default:
									break;
								}

								// For example, a slot stored with width 400 falls to the default
								// case and uses SetBitmapData.
								switch (jposSettings.m_BitmapWidth[nSlot]) {
								case 0:
									System.arraycopy(jposSettings.SetBitmapData, 0, logoData, nBitmapPos + 3, 6);
									break;
								case 1:
									System.arraycopy(jposSettings.SetBitmapDataWidthDouble, 0, logoData, nBitmapPos + 3, 6);
									break;
								case 2:
									System.arraycopy(jposSettings.SetBitmapDataHeightDouble, 0, logoData, nBitmapPos + 3, 6);
									break;
								case 3:
									System.arraycopy(jposSettings.SetBitmapDataQuad, 0, logoData, nBitmapPos + 3, 6);
									break;
								default:
									System.arraycopy(jposSettings.SetBitmapData, 0, logoData, nBitmapPos + 3, 6);
									break;
								}

								System.arraycopy(dataBytes, nAfterTag, logoData, nBitmapPos + 9, nLength - nAfterTag);

								if (jNativeCommonPort.writeData(logoData, logoData.length, 10L) == 0) {
									JposException je = new JposException(JPOS_E_ILLEGAL);
									throw je;
								}
							} else {
								// No logo stored: the tag is dropped
								byte[] logoData = new byte[buffer_en.length - 4];
								int nBitmapPos = new String(buffer_en, "ISO-8859-1").indexOf(bitmapTag);
								int nAfterTag = nBitmapPos + 4;
								byte[] dataBytes = buffer_en;
								int nLength = dataBytes.length;

								System.arraycopy(dataBytes, 0, logoData, 0, nBitmapPos);
								// The text after the tag moves up to close the gap: "AB" + tag +
								// "CD" becomes the 4 bytes "ABCD".
								System.arraycopy(dataBytes, nAfterTag, logoData, nBitmapPos, nLength - nAfterTag);

								if (jNativeCommonPort.writeData(logoData, logoData.length, 10L) == 0) {
									JposException je = new JposException(JPOS_E_ILLEGAL);
									throw je;
								}
							}

							// The event is reached only when every write above succeeded, since a
							// zero return throws first.
							jposSettings.incrementOutputID();
							eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
						}

					} catch (JposException e) {
						throw e;
					} catch (Exception e) {
						JposException je = new JposException(JPOS_E_NOSERVICE,
								"Can not instantiate device class.", e);
						throw je;
					}

				} else {

					// As in the asyncMode branch, a JposException raised in this try reaches the
					// caller as it is, and any other failure becomes JPOS_E_NOSERVICE.
					try {

						if ((jposSettings.PrinterStatus & 0x0F) > 0) {
							JposException je = new JposException(JPOS_E_ILLEGAL);
							throw je;
						}

						// Mirrors the asynchronous branch above, with the same status check, slot
						// choice and event.
						if (nRet == 0) {

							if (jNativeCommonPort.writeData(recLineHex, recLineHex.length, 10L) == 0) {
								JposException je = new JposException(JPOS_E_ILLEGAL);
								throw je;
							}

							// ESC|1B prints slot 1 (index 0) and ESC|2B slot 2 (index 1).
							int nSlot = (data.indexOf(jposSettings.SetBitmapStr1) != -1) ? 0 : 1;
							String bitmapTag = (nSlot == 0) ? jposSettings.SetBitmapStr1 : jposSettings.SetBitmapStr2;
							if ((nSlot == 0 ? jposSettings.m_BitmapFilename1 : jposSettings.m_BitmapFilename2) != null) {
								// The stored logo is downloaded once, until the flag is reset.
								// The printer holds one downloaded image, so the other slot's
								// flag is cleared.
								if (jposSettings.m_BitmapCtrl[nSlot] == 0
										&& jNativeCommonPort.writeData(nSlot == 0 ? jposSettings.m_BitmapData1 : jposSettings.m_BitmapData2,
												jposSettings.m_BitmapDataSize[nSlot], 10L) != 0) {
									jposSettings.m_BitmapCtrl[nSlot] = 1;
									jposSettings.m_BitmapCtrl[1 - nSlot] = 0;
								}

								// The 4-char logo tag becomes alignment (3 bytes) and print command (6 bytes)
								byte[] logoData = new byte[buffer_en.length + 5];
								int nBitmapPos = new String(buffer_en, "ISO-8859-1").indexOf(bitmapTag);
								int nAfterTag = nBitmapPos + 4;
								byte[] dataBytes = buffer_en;
								int nLength = dataBytes.length;

								System.arraycopy(dataBytes, 0, logoData, 0, nBitmapPos);

								switch (jposSettings.m_BitmapAlignment[nSlot]) {
								case PTR_BM_RIGHT:
									System.arraycopy(jposSettings.RightAlign, 0, logoData, nBitmapPos, 3);
									break;
								case PTR_BM_CENTER:
									System.arraycopy(jposSettings.CenterAlign, 0, logoData, nBitmapPos, 3);
									break;
								case PTR_BM_LEFT:
									System.arraycopy(jposSettings.LeftAlign, 0, logoData, nBitmapPos, 3);
									break;
								default:
									break;
								}

								switch (jposSettings.m_BitmapWidth[nSlot]) {
								case 0:
									System.arraycopy(jposSettings.SetBitmapData, 0, logoData, nBitmapPos + 3, 6);
									break;
								case 1:
									System.arraycopy(jposSettings.SetBitmapDataWidthDouble, 0, logoData, nBitmapPos + 3, 6);
									break;
								case 2:
									System.arraycopy(jposSettings.SetBitmapDataHeightDouble, 0, logoData, nBitmapPos + 3, 6);
									break;
								case 3:
									System.arraycopy(jposSettings.SetBitmapDataQuad, 0, logoData, nBitmapPos + 3, 6);
									break;
								default:
									System.arraycopy(jposSettings.SetBitmapData, 0, logoData, nBitmapPos + 3, 6);
									break;
								}

								System.arraycopy(dataBytes, nAfterTag, logoData, nBitmapPos + 9, nLength - nAfterTag);

								if (jNativeCommonPort.writeData(logoData, logoData.length, 10L) == 0) {
									JposException je = new JposException(JPOS_E_ILLEGAL);
									throw je;
								}
							} else {
								// No logo stored: the tag is dropped
								byte[] logoData = new byte[buffer_en.length - 4];
								int nBitmapPos = new String(buffer_en, "ISO-8859-1").indexOf(bitmapTag);
								int nAfterTag = nBitmapPos + 4;
								byte[] dataBytes = buffer_en;
								int nLength = dataBytes.length;

								System.arraycopy(dataBytes, 0, logoData, 0, nBitmapPos);
								System.arraycopy(dataBytes, nAfterTag, logoData, nBitmapPos, nLength - nAfterTag);

								if (jNativeCommonPort.writeData(logoData, logoData.length, 10L) == 0) {
									JposException je = new JposException(JPOS_E_ILLEGAL);
									throw je;
								}
							}

							jposSettings.incrementOutputID();
							eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
						}

					} catch (JposException e) {
						throw e;
					} catch (Exception e) {
						JposException je = new JposException(JPOS_E_NOSERVICE,
								"Can not instantiate device class.", e);
						throw je;
					}

				}

			}

		}

	}
    
    /**
     * Accepts the call and prints nothing. rotatePrint and validateData likewise return without
     * acting.
     */
    @Override
	public synchronized void printTwoNormal(int station, String data1, String data2)
        throws JposException {
    }
    
    @Override
	public synchronized void rotatePrint(int station, int rotation)
        throws JposException {
    }
    
    /**
     * Loads an image, downloads it to the printer at once behind a 4-byte header and stores it in
     * slot bitmapNumber of the shared settings, so later bitmap markers can print it. The Dot
     * class returns before loading anything.
     */
    @Override
	public synchronized void setBitmap(int bitmapNumber, int station, String filename, int width, int alignment) throws JposException {
        int SetBitmapLength;
        int[] BitmapData = null;
        byte[] SetBitmapHeader;
        byte[] SetBitmapBody;
        byte[] SetBitmapData;
        int[] tempBitmapSize = new int[2];
        
        if (!claimed) {
            
            throw new JposException(JPOS_E_NOTCLAIMED);
        }
        
        if (!deviceEnabled) {
            
            throw new JposException(JPOS_E_DISABLED);
        }
        
        bitImage = new BMP();
        JaiImage = new DRAVALORImage();
        
        if (!claimed) {
            
            throw new JposException(JPOS_E_NOTCLAIMED, strResources.getString("NotClaimed"));
        }
        
        if (!deviceEnabled) {
            
            throw new JposException(JPOS_E_DISABLED, strResources.getString("NotEnabled"));
        }
        
        switch(station) {
            case 1:
                // slip station
                if (!this.getCapSlpPresent()) {
                    throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NoStation"));
                }
                
                if (!this.getCapSlpBitmap()) {
                    
                    throw new JposException(JPOS_E_ILLEGAL, "Slip Station Not Support print Bitmap Function");
                }
                
                break;
                
            case 2:
                // receipt station
                if (!this.getCapRecPresent()) {
                    throw new JposException(JPOS_E_ILLEGAL,ptrResources.getString("NoStation"));
                }
                
                if (!this.getCapRecBitmap()) {
                    
                    throw new JposException(JPOS_E_ILLEGAL, "Receipt Station Not Support print Bitmap Function");
                }
                
                break;
                
            default:
                throw new JposException(JPOS_E_ILLEGAL,ptrResources.getString("BadParameter"));
        }
        
        // The Dot class stores and sends nothing, once the station checks have passed.
        if(jposSettings.getDeviceClassName().equals("Dot")){
        	return;
        }
        
        if(filename == "" || filename == null) {
            throw new JposException(JPOS_E_ILLEGAL,"Define The Name Of Bitmap File For setBitmap");
        }
        
        switch(alignment) {
            case PTR_BM_RIGHT:
            case PTR_BM_CENTER:
            case PTR_BM_LEFT:
                break;
            default:
                throw new JposException(JPOS_E_ILLEGAL,ptrResources.getString("BadParameter"));
        }
        
        //Check Width
        if(width < 256) jposSettings.scaleFlag = false;
        else jposSettings.scaleFlag = true;
        
        // scaleFlag was set just above from the raw width. 256 and more set it, which later marks
        // the slot's quality false; smaller widths, including PTR_BM_ASIS, mark it true.
        if(width == PTR_BM_ASIS)
            width = width;
        else if(width > 0 && width != PTR_BM_ASIS) {
            try{
                convertByMapMode(width,0.125);
            }catch(POSPrinterException e){
                e.getErrorDescription();
            }
        }
        
        try{
            // The width goes to JaiImage.bitmapHandling as given, with true. The two returned
            // sizes are then rounded up to bytes as in printBitmap.
            BitmapData = JaiImage.bitmapHandling(filename, width, tempBitmapSize, true);
            // image size in dots -> size in bytes (8 dots per byte), rounded up
            for(int i = 0; i < 2; i++){
                if(tempBitmapSize[i] % 8 != 0)
                    tempBitmapSize[i] = tempBitmapSize[i] / 8 + 1;
                else
                    tempBitmapSize[i] /= 8;
            }
        } catch(Exception e){
            throw new JposException(JPOS_E_NOEXIST, "Can not load the bitmap file.", e);
        }
        // GS * x y : define downloaded bit image
        SetBitmapHeader = new byte[]{0x1d, 0x2a, (byte)tempBitmapSize[0], (byte)tempBitmapSize[1]};
        SetBitmapBody = new byte[BitmapData.length];
        // The stored data is the 4-byte header followed by one byte per returned int: for example,
        // 1000 image bytes give 1004.
        SetBitmapLength = BitmapData.length + 4;
        SetBitmapData = new byte[SetBitmapLength];
        for(int i = 0; i < BitmapData.length; i++){
            SetBitmapBody[i] = (byte)BitmapData[i];
        }
        try{
            System.arraycopy(SetBitmapHeader,0,SetBitmapData,0,4);//prepare the data array
            System.arraycopy(SetBitmapBody,0,SetBitmapData,4,BitmapData.length);//prepare the data array
            // The image is written before it is stored. Any failure, including a zero return,
            // becomes JPOS_E_ILLEGAL with the message setBitmap Write Error, and no slot is
            // changed.
            if(jNativeCommonPort.writeData(SetBitmapData, SetBitmapBody.length + 4, 10L)==0)
                throw new JposException(JPOS_E_ILLEGAL,"Write Error");
        } catch(Exception e){
            throw new JposException(JPOS_E_ILLEGAL,"setBitmap Write Error",e);
        }
        // Slot 1 uses index 0 and slot 2 index 1. The new slot's flag is set to 1 and the other's
        // to 0, because this image is the one just sent; the print paths resend a slot whose flag
        // is 0. Other numbers store nothing, although the image was already sent.
        switch(bitmapNumber) {
            case 1:
                jposSettings.m_BitmapDataSize[0] = SetBitmapLength;
                jposSettings.m_BitmapData1= new byte[SetBitmapLength];
                System.arraycopy(SetBitmapHeader,0,jposSettings.m_BitmapData1,0,4);//prepare the data array
                System.arraycopy(SetBitmapBody,0,jposSettings.m_BitmapData1,4,BitmapData.length);//prepare the data array
                jposSettings.m_BitmapStation[0] = station;
                jposSettings.m_BitmapAlignment[0] = alignment;
                jposSettings.m_BitmapFilename1 = filename;
                jposSettings.m_BitmapWidth[0] = width;
                jposSettings.m_BitmapCtrl[0] = 1;
                jposSettings.m_BitmapCtrl[1] = 0;
                if(jposSettings.scaleFlag == true) jposSettings.m_BitmapQuality[0] = false;
                else jposSettings.m_BitmapQuality[0] = true;
                break;
            case 2:
                jposSettings.m_BitmapDataSize[1] = SetBitmapLength;
                jposSettings.m_BitmapData2 = new byte[SetBitmapLength];
                System.arraycopy(SetBitmapHeader,0,jposSettings.m_BitmapData2,0,4);//prepare the data array
                System.arraycopy(SetBitmapBody,0,jposSettings.m_BitmapData2,4,BitmapData.length);//prepare the data array
                jposSettings.m_BitmapStation[1] = station;
                jposSettings.m_BitmapAlignment[1] = alignment;
                jposSettings.m_BitmapFilename2 = filename;
                jposSettings.m_BitmapWidth[1] = width;
                jposSettings.m_BitmapCtrl[1] = 1;
                jposSettings.m_BitmapCtrl[0] = 0;
                if(jposSettings.scaleFlag == true) jposSettings.m_BitmapQuality[1] = false;
                else jposSettings.m_BitmapQuality[1] = true;
                break;
        }
        return ;
        
    }
    
    /**
     * Stores the text for the top or bottom logo. Nothing is sent now, a later call replaces the
     * stored text, and null turns that substitution off in printNormal.
     */
    @Override
	public synchronized void setLogo(int location, String data)
        throws JposException {
        
        if (!claimed) {
            
            throw new JposException(JPOS_E_NOTCLAIMED);
        }
        
        if (!deviceEnabled) {
            
            throw new JposException(JPOS_E_DISABLED);
        }
        
        switch(location) {
            
            case PTR_L_TOP:
                topLogo = data;
                break;
            case PTR_L_BOTTOM:
                bottomLogo = data;
                break;
            default:
                throw new JposException(JPOS_E_ILLEGAL);
        }
    }
    
    /**
     * PTR_TP_TRANSACTION starts queuing, so the print methods add entries instead of writing.
     * PTR_TP_NORMAL ends the transaction: after a preamble write it sends every queued entry in
     * order, expanding bitmap markers, and then empties the queue. Asking for the state already in
     * effect throws with error code 4.
     */
    @Override
	public synchronized void transactionPrint(int station, int control)
        throws JposException {
        byte[] temp = new byte[1];
        temp[0] = 0;
        byte[] MarkForSetBmpData;
        byte[] withoutMarker;
        byte[] StrSetBitmap;
        byte[] data = new byte[16];
        int SetbmpDataWidth = 0;
        int nRemoveDataLength = 0;
        boolean failed = false;
        
        if (!claimed) {
            
            throw new JposException(JPOS_E_NOTCLAIMED);
        }
        
        if (!deviceEnabled) {
            
            throw new JposException(JPOS_E_DISABLED);
        }
        
        // Any other control value is rejected before the state is compared.
        if (control != PTR_TP_TRANSACTION && control != PTR_TP_NORMAL) {
            
            throw new JposException(JPOS_E_ILLEGAL);
        }
        
        if (this.nTransactionStatus == control) {
            
            throw new JposException(4,"Transaction Status Is Already In Same Condition," + "In transactionPrint()");
        }
        
        if (control == PTR_TP_TRANSACTION) {
            
            this.nTransactionStatus = control;
            this.nTransactionStation = station;
            this.nTransactionCounter = 0;
            this.nLF = 0;
        }
        else {  // control == PTR_TP_NORMAL
            
            // The state is set to normal before the queue check, so an empty queue throws but
            // still ends the transaction.
            this.nTransactionStatus = control;
            
            if (vTransactionVector.isEmpty()) {
                
                throw new JposException(4, "Transaction Data is Empty");
            }
            
            if(jposSettings.getDeviceClassName().equals("Dot")){
                failed = false;
                try{
                    // For the Dot class a 16-byte buffer of zeros is written before the entries,
                    // and a zero return throws JPOS_E_ILLEGAL.
                    if(jNativeCommonPort.writeData(data, data.length, 10L) == 0) {
                        failed = true;
                        throw new JposException(JPOS_E_ILLEGAL);
                    }
                    if (failed) return;
                }catch(JNativeSharedPortException e){
                    throw new JposException(JPOS_E_ILLEGAL);
                }
            }else{
                // Other classes refuse to flush while low status bits are set. The queue is then
                // kept, with the state already normal.
                if((jposSettings.PrinterStatus & 0xf) > 0){
                    failed = true;
                    throw new JposException(JPOS_E_ILLEGAL);
                }
                if (failed) return;
                
                // On USB or SOCKET ports a single zero byte goes out first. A zero return throws
                // only if status bits are set, and a port exception is ignored.
                if(jposSettings.getPortName().equals("USB") || jposSettings.getPortName().startsWith("SOCKET")){
                    try{
                        if(jNativeCommonPort.writeData(temp, 1, 10L) == 0) {
                            if ((jposSettings.PrinterStatus & 0xf) > 0) {
                                throw new JposException(JPOS_E_ILLEGAL);
                            }
                        }
                    }catch(JNativeSharedPortException e){
                        temp = temp;
                    }
                }
            }
            
            int bitmapIndex;
            for(int k = 0; k < vTransactionVector.size(); k++) {
                
                try{
                    
                    // write the content of vTransactionVector into printer
                    byte[] tempData = (byte[])vTransactionVector.get(k);
                    // ISO-8859-1 keeps one char per byte, so the entry's bytes come back unchanged.
                    String transactionString = new String(tempData, StandardCharsets.ISO_8859_1);
                    // Entries are searched in their ISO-8859-1 form, so a marker is found only if
                    // its characters appear as single bytes in the entry.
                    if(transactionString.indexOf(jposSettings.SetBitmapStr1) != -1 || transactionString.indexOf(jposSettings.SetBitmapStr2) != -1) {
                        // bitmap operation
                        
                        // ESC|1B prints slot 1 (index 0) and ESC|2B slot 2 (index 1).
                        int nSlot = (transactionString.indexOf(jposSettings.SetBitmapStr1) != -1) ? 0 : 1;
                        String bitmapTag = (nSlot == 0) ? jposSettings.SetBitmapStr1 : jposSettings.SetBitmapStr2;
                        if((nSlot == 0 ? jposSettings.m_BitmapFilename1 : jposSettings.m_BitmapFilename2) != null) {
                            
                            // A flag of 0 means the slot's image was not the last one downloaded, so
                            // it is sent again before the marker is expanded. The flag is set, and
                            // the other slot's cleared, only when that write succeeds.
                            if(jposSettings.m_BitmapCtrl[nSlot] == 0 ) {
                                if(jNativeCommonPort.writeData(nSlot == 0 ? jposSettings.m_BitmapData1 : jposSettings.m_BitmapData2, jposSettings.m_BitmapDataSize[nSlot], 10L) != 0) {
                                    jposSettings.m_BitmapCtrl[nSlot] = 1;
                                    jposSettings.m_BitmapCtrl[1 - nSlot] = 0;
                                }
                                
                            }
                            
                            // The entry is rebuilt with its 4-byte marker replaced by 3 alignment
                            // bytes and a 6-byte image command, so the result is 5 bytes longer
                            // than the entry. Example: a 20-byte entry with the marker at offset 5
                            // becomes 25 bytes: 5 bytes of text, 3 alignment bytes, 6 command
                            // bytes and the 11 bytes that followed the marker. The String holds one
                            // char per byte of the entry, so its length is the entry's.
                            MarkForSetBmpData = new byte[(transactionString.length()+ 3 +1 + 1)];
                            bitmapIndex = transactionString.indexOf(bitmapTag);
                            nRemoveDataLength = bitmapIndex + 4;
                            StrSetBitmap = transactionString.getBytes(StandardCharsets.ISO_8859_1);
                            SetbmpDataWidth = StrSetBitmap.length;
                            System.arraycopy(StrSetBitmap,0,MarkForSetBmpData,0,bitmapIndex);  // copy the text before the bitmap marker
                            
                            // adjust the alignment
                            switch(jposSettings.m_BitmapAlignment[nSlot]){
                                case PTR_BM_LEFT:
                                    System.arraycopy(jposSettings.LeftAlign,0,MarkForSetBmpData,bitmapIndex,3);
                                    break;
                                case PTR_BM_CENTER:
                                    System.arraycopy(jposSettings.CenterAlign,0,MarkForSetBmpData,bitmapIndex,3);
                                    break;
                                case PTR_BM_RIGHT:
                                    System.arraycopy(jposSettings.RightAlign,0,MarkForSetBmpData,bitmapIndex,3);
                                    break;
                            }
                            // m_BitmapWidth holds the width passed to setBitmap. Only 1, 2 and
                            // 3 pick a doubled or quadruple command; every other width uses the
                            // normal one.
                            switch(jposSettings.m_BitmapWidth[nSlot]){
                                case 0:
                                    System.arraycopy(jposSettings.SetBitmapData,0,MarkForSetBmpData,bitmapIndex + 3,6);
                                    break;
                                case 1:
                                    System.arraycopy(jposSettings.SetBitmapDataWidthDouble,0,MarkForSetBmpData,bitmapIndex + 3,6);
                                    break;
                                case 2:
                                    System.arraycopy(jposSettings.SetBitmapDataHeightDouble,0,MarkForSetBmpData,bitmapIndex + 3,6);
                                    break;
                                case 3:
                                    System.arraycopy(jposSettings.SetBitmapDataQuad,0,MarkForSetBmpData,bitmapIndex + 3,6);
                                    break;
                                default:
                                    System.arraycopy(jposSettings.SetBitmapData,0,MarkForSetBmpData,bitmapIndex + 3,6);
                                    break;
                            }
                            System.arraycopy(StrSetBitmap,nRemoveDataLength,MarkForSetBmpData,bitmapIndex + 9,SetbmpDataWidth - nRemoveDataLength);
                            
                            transactionString = new String(MarkForSetBmpData);
                            if(jNativeCommonPort.writeData(MarkForSetBmpData, MarkForSetBmpData.length, 10L) == 0)
                                throw new JposException(JPOS_E_ILLEGAL);
                            
                            
                        }else{
                            // With no image cached in the slot, the 4-byte marker is cut out and the
                            // remaining text is sent. The output is 4 bytes shorter than the
                            // entry.
                            withoutMarker = new byte[transactionString.length() - 4];
                            bitmapIndex = transactionString.indexOf(bitmapTag);
                            nRemoveDataLength = bitmapIndex + 4;
                            StrSetBitmap = transactionString.getBytes(StandardCharsets.ISO_8859_1);
                            SetbmpDataWidth = StrSetBitmap.length;
                            System.arraycopy(StrSetBitmap,0,withoutMarker,0,bitmapIndex);
                            System.arraycopy(StrSetBitmap,nRemoveDataLength,withoutMarker,bitmapIndex,SetbmpDataWidth - nRemoveDataLength);
                            
                            transactionString = new String(withoutMarker);
                            
                            if(jNativeCommonPort.writeData(withoutMarker, withoutMarker.length, 10L) == 0)
                                throw new JposException(JPOS_E_ILLEGAL);
                            
                        }
                    }else{	// no bitmap operation
	        	// Plain entries are written as they are. A zero return throws only when status
	        	// bits are set, and this catch prints the stack trace and continues with the next
	        	// entry.
	        	try{
	        		if(jNativeCommonPort.writeData(tempData, tempData.length, 10L) == 0) {
	        			if ((jposSettings.PrinterStatus & 0xf) > 0) {
	        				failed = true;
	        				throw new JposException(JPOS_E_ILLEGAL);
	        			}
	        			if (failed) return;
	        		}
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        	}
		
		}
            } catch(JNativeSharedPortException e){
            }
        }

        // Thermal waits for printing to finish, passing 100000, before clearing the queue. A false
        // result throws JPOS_E_ILLEGAL and leaves the queue in place.
        if (jposSettings.getDeviceClassName().equals("Thermal"))
            // when use Thermal printer
            try {
                if(!jNativeCommonPort.WaitForCompletePrinting(100000L)) {
                    throw new JposException(JPOS_E_ILLEGAL);
                }
                
                vTransactionVector.removeAllElements();
                nTransactionCounter = 0;
                
                // nTransactionStatus is already PTR_TP_NORMAL here, so in asyncMode one event is
                // queued for the whole transaction.
                if (asyncMode && this.nTransactionStatus != PTR_TP_TRANSACTION) { //set outputcompleteevent queue
                    
                    this.jposSettings.incrementOutputID();
                    this.eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
                }
                
            } catch (JNativeSharedPortException ex) {
                throw new JposException(JPOS_E_ILLEGAL);
            }
        else {
            // other printers: remove the data without waiting
            vTransactionVector.removeAllElements();
            nTransactionCounter = 0;
            if (asyncMode && this.nTransactionStatus != PTR_TP_TRANSACTION)
	    { //set outputcompleteevent queue
                this.jposSettings.incrementOutputID();
                this.eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
            }
            
        }
        // control is PTR_TP_NORMAL here, the same value set before the flush.
        this.nTransactionStatus = control;
        this.nTransactionStation = 0;
        }
    }
    
    /**
     * Sends the queue the way transactionPrint's normal branch does, but without state, status or
     * preamble checks, and ignoring write results. Port exceptions are swallowed entry by entry.
     * After a successful wait it empties the queue and queues one output-complete event whatever
     * asyncMode is.
     */
    public synchronized void printTransactionData() throws POSPrinterException {
        
        byte[] bytRet;
        byte[] withoutMarker;
        byte[] MarkForSetBmpData;
        byte[] StrSetBitmap;
        int bitmapIndex;
        int SetbmpDataWidth = 0;
        int nRemoveDataLength = 0;
        
        if(!vTransactionVector.isEmpty()) {
            
            for(int k = 0; k < vTransactionVector.size(); k++) {
                String transactionString;
                // print data in vTransactionVector on the printer
                try {
                    // Each entry is read as ISO-8859-1, so every byte maps to one character and
                    // the marker offsets equal byte offsets.
                    transactionString = new String((byte[]) vTransactionVector.elementAt(k), StandardCharsets.ISO_8859_1);
                    if(transactionString.indexOf(jposSettings.SetBitmapStr1) != -1 || transactionString.indexOf(jposSettings.SetBitmapStr2) != -1) {
                        // ESC|1B prints slot 1 (index 0) and ESC|2B slot 2 (index 1).
                        int nSlot = (transactionString.indexOf(jposSettings.SetBitmapStr1) != -1) ? 0 : 1;
                        String bitmapTag = (nSlot == 0) ? jposSettings.SetBitmapStr1 : jposSettings.SetBitmapStr2;
                        if((nSlot == 0 ? jposSettings.m_BitmapFilename1 : jposSettings.m_BitmapFilename2) != null) {
                            if(jposSettings.m_BitmapCtrl[nSlot] == 0) {
                                if(jNativeCommonPort.writeData(nSlot == 0 ? jposSettings.m_BitmapData1 : jposSettings.m_BitmapData2, jposSettings.m_BitmapDataSize[nSlot], 10L) != 0) {
                                    jposSettings.m_BitmapCtrl[nSlot] = 1;
                                    jposSettings.m_BitmapCtrl[1 - nSlot] = 0;
                                }
                                
                            }
                            
                            MarkForSetBmpData = new byte[(transactionString.length()+ 3 +1 + 1)];
                            bitmapIndex = transactionString.indexOf(bitmapTag);
                            nRemoveDataLength = bitmapIndex + 4;
                            StrSetBitmap = transactionString.getBytes(StandardCharsets.ISO_8859_1);
                            SetbmpDataWidth = StrSetBitmap.length;
                            System.arraycopy(StrSetBitmap,0,MarkForSetBmpData,0,bitmapIndex);  // copy the text before the bitmap marker
                            
                            // adjust the alignment
                            switch(jposSettings.m_BitmapAlignment[nSlot]){
                                case PTR_BM_LEFT:
                                    System.arraycopy(jposSettings.LeftAlign,0,MarkForSetBmpData,bitmapIndex,3);
                                    break;
                                case PTR_BM_CENTER:
                                    System.arraycopy(jposSettings.CenterAlign,0,MarkForSetBmpData,bitmapIndex,3);
                                    break;
                                case PTR_BM_RIGHT:
                                    System.arraycopy(jposSettings.RightAlign,0,MarkForSetBmpData,bitmapIndex,3);
                                    break;
                            }
                            switch(jposSettings.m_BitmapWidth[nSlot]){
                                case 0:
                                    System.arraycopy(jposSettings.SetBitmapData,0,MarkForSetBmpData,bitmapIndex + 3,6);
                                    break;
                                case 1:
                                    System.arraycopy(jposSettings.SetBitmapDataWidthDouble,0,MarkForSetBmpData,bitmapIndex + 3,6);
                                    break;
                                case 2:
                                    System.arraycopy(jposSettings.SetBitmapDataHeightDouble,0,MarkForSetBmpData,bitmapIndex + 3,6);
                                    break;
                                case 3:
                                    System.arraycopy(jposSettings.SetBitmapDataQuad,0,MarkForSetBmpData,bitmapIndex + 3,6);
                                    break;
                                default:
                                    System.arraycopy(jposSettings.SetBitmapData,0,MarkForSetBmpData,bitmapIndex + 3,6);
                                    break;
                            }
                            System.arraycopy(StrSetBitmap,nRemoveDataLength,MarkForSetBmpData,bitmapIndex + 9,SetbmpDataWidth - nRemoveDataLength);
                            
                            transactionString = new String(MarkForSetBmpData);
                            jNativeCommonPort.writeData(MarkForSetBmpData, MarkForSetBmpData.length, 10L);
                            
                            
                        }else{
                            withoutMarker = new byte[transactionString.length() - 4];
                            bitmapIndex = transactionString.indexOf(bitmapTag);
                            nRemoveDataLength = bitmapIndex + 4;
                            StrSetBitmap = transactionString.getBytes(StandardCharsets.ISO_8859_1);
                            SetbmpDataWidth = StrSetBitmap.length;
                            System.arraycopy(StrSetBitmap,0,withoutMarker,0,bitmapIndex);
                            System.arraycopy(StrSetBitmap,nRemoveDataLength,withoutMarker,bitmapIndex,SetbmpDataWidth - nRemoveDataLength);
                            
                            transactionString = new String(withoutMarker);
                            jNativeCommonPort.writeData(withoutMarker, withoutMarker.length, 10L);
                        }
                    }else{
                        // Decoding and re-encoding as ISO-8859-1 returns the entry's bytes
                        // unchanged.
                        bytRet = transactionString.getBytes(StandardCharsets.ISO_8859_1);
                        jNativeCommonPort.writeData(bytRet, bytRet.length, 10L);
                    }
                } catch(JNativeSharedPortException e){
                }
            }
            try {
                // If the wait returns false or throws, the queue is kept, so a later call sends
                // the same entries again.
                if(jNativeCommonPort.WaitForCompletePrinting(100000L)) { //BLOCKING
                    
                    vTransactionVector.removeAllElements();
                    nTransactionCounter = 0;
                    this.jposSettings.incrementOutputID();
                    this.eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
                    
                }
            } catch (JNativeSharedPortException ex) { }
        }
        
    }
    
    @Override
	public synchronized void validateData(int station, String data)
        throws JposException {
    }
    
    @Override
	public boolean getCapStatisticsReporting()
        throws JposException { return m_bCapStatisticsReporting; }
    @Override
	public boolean getCapUpdateStatistics()
        throws JposException { return m_bCapUpdateStatistics; }
    /**
     * Only the state and the first array element are checked; nothing is written into pStatistics.
     */
    @Override
	public synchronized void retrieveStatistics(String[] pStatistics)
        throws JposException {
        
        if (!getClaimed())
            throw new JposException(JPOS_E_NOTCLAIMED,strResources.getString("NotClaimed"));
        if (!getDeviceEnabled())
            throw new JposException(JPOS_E_DISABLED,strResources.getString("NotEnabled"));
        // Error processing
        if ( pStatistics[0]== null)
            throw new JposException(JPOS_E_ILLEGAL);
        
    }
    
    /**
     * Checks state and a non-null argument, then returns without storing anything.
     */
    @Override
	public synchronized void updateStatistics(String pStatistics)
        throws JposException {
        
        if (!getClaimed())
            throw new JposException(JPOS_E_NOTCLAIMED,strResources.getString("NotClaimed"));
        if (!getDeviceEnabled())
            throw new JposException(JPOS_E_DISABLED,strResources.getString("NotEnabled"));
        // Error processing
        if ( pStatistics == null)
            throw new JposException(JPOS_E_ILLEGAL);
        
    }

	/**
	 * Same checks as updateStatistics, with no counters reset.
	 */
	public synchronized void resetStatistics(String statisticsBuffer) throws JposException 
	{
		if (!getClaimed())
			throw new JposException(JPOS_E_NOTCLAIMED, strResources.getString("NotClaimed"));
		if (!getDeviceEnabled())
			throw new JposException(JPOS_E_DISABLED, strResources.getString("NotEnabled"));
		if (statisticsBuffer == null)
			throw new JposException(JPOS_E_ILLEGAL);
	}

	/**
	 * Indicates if the device driver for the POS Printer can change the mapping
	 * of a character code when transmitted to the POS Printer using the
	 * <code>printNormal</code> or <code>printImmediate</code> polymorphism. For
	 * example, a space character could be translated to a different value than
	 * 0x20 for more accurate printing. Only characters in the range 0x20 to 0x7f
	 * are considered for mapping.
	 */
	public boolean getCapMapCharacterSet() throws JposException {
		// The capability is reported as true, while setMapCharacterSet ignores its argument and
		// getMapCharacterSet returns the unchanged field.
		return true;
	}

	public boolean getMapCharacterSet() throws JposException {
		return bMapCharacterSet;
	}

	public void setMapCharacterSet(boolean mapCharacterSet) throws JposException {
	}

	/**
	 * Indicates which cartridge sensors are available, as a bitwise OR of the
	 * following flags:
	 * <ul>
	 * <li>PTR_CART_REMOVED = Can detect removed
	 * <li>PTR_CART_EMPTY = Can detect empty
	 * <li>PTR_CART_NOT_EMPTY = Can detect not empty
	 * <li>PTR_CART_NOT_READY = Cannot know until use
	 * </ul>
	 * Valid only for printers where capRecPresent is <B>true</B>.
	 */
	public int getCapRecCartridgeSensor() throws JposException {
		return 0;
	}

	/**
	 * Indicates the type of color printing the POS Printer supports, as a bitwise
	 * OR of the following flags:
	 */
	public int getCapRecColor() throws JposException {
		return 0;
	}

	/**
	 * Indicates the state of the cartridge sensors. This property will return only
	 * the states supported by the Printer. If it is PTR_CART_NOT_READY and one or
	 * more of the states are not supported, then those states have not been
	 * detected.
	 */
	public int getRecCartridgeState() throws JposException {
		return 0;
	}

	/**
	 * Indicates the cartridge currently selected for printing.
	 */
	public int getRecCurrentCartridge() throws JposException {
		return 0;
	}

	public void setRecCurrentCartridge(int recCurrentCartridge) throws JposException {
		// Only PTR_COLOR_PRIMARY is accepted, and it is not stored, so getRecCurrentCartridge
		// keeps returning 0.
		if (recCurrentCartridge != PTR_COLOR_PRIMARY) {
			throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
		}
	}

	/**
	 * Indicates rotation values supported by the Receipt station in addition to
	 * the normal value.
	 */
	public String getRecBitmapRotationList() throws JposException {
		return " ";
	}

	/**
	 * Indicates if one or more slip stations exists and is currently present.
	 */
	public boolean getCapSlpPresent() throws JposException {
		// The slip station is reported absent, so the slip getters return fixed empty values and
		// its setters throw with the NoStation text.
		return false;
	}

	/**
	 * Indicates if this device can print in any of the allowed character
	 * rotations.
	 */
	public boolean getCapSlpLeft90() throws JposException {
		return false;
	}

	public boolean getCapSlpRight90() throws JposException {
		return false;
	}

	public boolean getCapSlpRotate180() throws JposException {
		return false;
	}

	/**
	 * Indicates whether printing bar codes is supported on the Slip station.
	 */
	public boolean getCapSlpBarCode() throws JposException {
		return false;
	}

	/**
	 * Indicates if bitmaps can be imprinted at the Slip station.
	 */
	public boolean getCapSlpBitmap() throws JposException {
		return false;
	}

	/**
	 * Indicates if device can switch between black and another color to provide
	 * printing in two colors.
	 */
	public boolean getCapSlp2Color() throws JposException {
		return false;
	}

	/**
	 * Indicates if device can print bold characters at the Slip station.
	 */
	public boolean getCapSlpBold() throws JposException {
		return false;
	}

	/**
	 * Indicates if the device can print double-high characters at the Slip
	 * station.
	 */
	public boolean getCapSlpDhigh() throws JposException {
		return false;
	}

	/**
	 * Indicates whether it is possible for the device to print double-wide
	 * characters at the Slip station.
	 */
	public boolean getCapSlpDwide() throws JposException {
		return false;
	}

	/**
	 * Indicates whether it is possible for the device to print double-high,
	 * double-wide characters at the Slip station.
	 */
	public boolean getCapSlpDwideDhigh() throws JposException {
		return false;
	}

	/**
	 * Indicates whether an empty sensor is available for the Slip station. This
	 * property is not valid if capSlpPresent is <B>false</B>.
	 */
	public boolean getCapSlpEmptySensor() throws JposException {
		return false;
	}

	/**
	 * Indicates if the printer has both form and slip feeders.
	 */
	public boolean getCapSlpFullslip() throws JposException {
		return false;
	}

	/**
	 * Indicates whether the device can print italic characters at the Slip
	 * station.
	 */
	public boolean getCapSlpItalic() throws JposException {
		return false;
	}

	/**
	 * Indicates whether a near-end sensor is available for the Slip station. This
	 * property is not valid if capSlpPresent is <B>false</B>.
	 */
	public boolean getCapSlpNearEndSensor() throws JposException {
		return false;
	}

	/**
	 * Indicates if the device can print underlined characters at the Slip station.
	 */
	public boolean getCapSlpUnderline() throws JposException {
		return false;
	}

	/**
	 * Indicates rotation values supported by the Slip station, in addition to the
	 * normal value.
	 */
	public String getSlpBarCodeRotationList() throws JposException {
		return "";
	}

	/**
	 * Indicates if the Slip station is out of paper.
	 */
	public boolean getSlpEmpty() throws JposException {
		return false;
	}

	/**
	 * Indicates if the next line of characters printed at the Slip station should
	 * be high quality. Possible values are <B>true</B> and <B>false</B>. The
	 * default value for this property is <B>false</B>.
	 */
	public boolean getSlpLetterQuality() throws JposException {
		return false;
	}

	/**
	 * Indicates the number of characters per line printed at the Slip station. It
	 * must be one of the values listed in the slpLineCharsList property.
	 */
	public int getSlpLineChars() throws JposException {
		// Reading slip line characters throws, unlike the other slip getters, which return zero or
		// empty values.
		throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NoStation"));
	}

	/**
	 * Indicates the number of characters per line for each of the character sizes
	 * printable at the Slip station. Printing is done in the largest possible
	 * size. The characters per line for each size is separated by commas, and the
	 * characters per line corresponds to the value of character width multiplier
	 * times the value of slpLineChars. If the printer supports ESC | n times lcL
	 * printing (listed under the printMode property), then values separated by
	 * commas must be listed for the number of characters per line corresponding to
	 * n times lcL. For example, if one printer has normal printing along with
	 * double-wide and quadruple-wide printing, it could have a string that appears
	 * as any of the following: 40,20,10 80,40,30 80,40,20 While a printer with
	 * double-wide, quadruple-wide, and quint -wide printing could have: 50,24,20
	 * or 40,20,16 The order that the values is listed corresponds to the sequence
	 * of increasing character widths.
	 */
	public String getSlpLineCharsList() throws JposException {
		return "";
	}

	/**
	 * Indicates the height, in print lines, of the characters printed at the Slip
	 * station. A value of 1 represents standard height. Only the values 1 and 2
	 * are valid.
	 */
	public int getSlpLineHeight() throws JposException {
		return 0;
	}

	/**
	 * Indicates the distance, in micrometers, from one print line to the next for
	 * the Slip station.
	 */
	public int getSlpLineSpacing() throws JposException {
		return 0;
	}

	/**
	 * Indicates the width of the slip print area, in micrometers.
	 * 
	 */
	public int getSlpLineWidth() throws JposException {
		return 0;
	}

	/**
	 * Indicates the number of lines that can be printed before printing stops when
	 * a Slip station near-end sensor is signaled. Valid only for printer that have
	 * both a Slip station and a near-end sensor. Not valid for printers where the
	 * slpEmpty property is TRUE.
	 */
	public int getSlpLinesNearEndToEnd() throws JposException {
		return 0;
	}

	/**
	 * Indicates the maximum number of print lines that can be printed on the page
	 * of the Slip station.
	 */
	public int getSlpMaxLines() throws JposException {
		return 0;
	}

	/**
	 * Indicates if a paper is at the Slip station is in the paper near-end
	 * condition.
	 */
	public boolean getSlpNearEnd() throws JposException {
		return false;
	}

	/**
	 * Indicates the maximum number of print columns based on series of
	 * transmissions in a sideways print environment at the Slip station.
	 */
	public int getSlpSidewaysMaxChars() throws JposException {
		return 0;
	}

	/**
	 * Indicates the maximum number of print lines based on series of transmissions
	 * in a sideways print environment at the Slip station.
	 */
	public int getSlpSidewaysMaxLines() throws JposException {
		return 0;
	}

	/**
	 * Specifies and enables high quality printing of the next line at the Slip
	 * station.
	 */
	public void setSlpLetterQuality(boolean slpLetterQuality) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NoStation"));
	}

	/**
	 * Sets the number of characters per print line at the Slip station.
	 */
	public void setSlpLineChars(int slpLineChars) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NoStation"));
	}

	/**
	 * Sets the height, in print lines, of the characters printed at the Slip
	 * station.
	 */
	public void setSlpLineHeight(int slpLineHeight) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NoStation"));
	}

	/**
	 * Sets the line spacing, in micrometers, for the Slip station.
	 */
	public void setSlpLineSpacing(int slpLineSpacing) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NoStation"));
	}

	public boolean getCapSlpBothSidesPrint() throws JposException {
		return false;
	}

	/**
	 * Indicates which slip cartridge sensors are available, as a bitwise OR of the
	 * following flags:
	 */
	public int getCapSlpCartridgeSensor() throws JposException {
		return 0;
	}

	/**
	 * Indicates the type of color printing the slip station supports, as a bitwise
	 * OR of the following flags:
	 */
	public int getCapSlpColor() throws JposException {
		return 0;
	}

	/**
	 * Indicates the state of the ink ribbon.
	 */
	public int getSlpCartridgeState() throws JposException {
		return 0;
	}

	/**
	 * Indicates the ink ribbon currently selected for printing.
	 */
	public int getSlpCurrentCartridge() throws JposException {
		return 0;
	}

	/**
	 * Selects the ink ribbon cartridge to be used for printing.
	 */
	public void setSlpCurrentCartridge(int slpCurrentCartridge) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NoStation"));
	}

	/**
	 * Indicates the current print side. This will be PTR_PS_NONE if one of the
	 * following conditions is TRUE:
	 * <ul>
	 * <li>Is not in paper handling mode
	 * <li>A print side has not been specified because of a cancel event during
	 * pcNEED_SLIP state
	 * <li>Both sides are scanned in, but the application did not specify which
	 * side to print to
	 * </ul>
	 */
	public int getSlpPrintSide() throws JposException {
		return 0;
	}

	/**
	 * Indicates rotation values supported by the Slip station, in addition to the
	 * normal value.
	 */
	public String getSlpBitmapRotationList() throws JposException {
		return "";
	}

	/**
	 * Indicates which journal station cartridge sensors are available, as a
	 * bitwise OR of the following flags:
	 */
	public int getCapJrnCartridgeSensor() throws JposException {
		return 0;
	}

	/**
	 * Indicates the type of color printing the journal station supports, as a
	 * bitwise OR of the following flags:
	 */
	public int getCapJrnColor() throws JposException {
		return 0;
	}

	/**
	 * When a sensor state changes, this property indicates the ink ribbon sensor
	 * that caused the pdrCartridgeNotify event.
	 */
	public int getCartridgeNotify() throws JposException {
		return 0;
	}

	/**
	 * Specifies whether the ink cartridge removal sensor (if available) should
	 * been active or inactive.
	 */
	public void setCartridgeNotify(int cartridgeNotify) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NoStation"));
	}

	/**
	 * Indicates the state of the ink ribbon.
	 */
	public int getJrnCartridgeState() throws JposException {
		return 0;
	}

	/**
	 * Indicates the ink ribbon currently selected for printing.
	 */
	public int getJrnCurrentCartridge() throws JposException {
		return 0;
	}

	/**
	 * Selects the ink ribbon cartridge to be used for printing.
	 */
	public void setJrnCurrentCartridge(int jrnCurrentCartridge) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NoStation"));
	}

	/**
	 * Initiates a print side (page) change from PTR_PS_SLIP to either PTR_PS_BOTH
	 * or PTR_PS_OPPOSITE_SIDE.
	 * 
	 */
	public void changePrintSide(int side) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
	}

	/**
	 * Indicates the size and type of mark-sense feedable forms the Receipt station
	 * supports, as a bitwise OR of the following flags:
	 */
	public int getCapRecMarkFeed() throws JposException {
		return 0; // No support
	}

	/**
	 * Feeds a mark-sense form of the specified type to the Receipt station.
	 */
	public synchronized void markFeed(int type) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NoMarkFeed"));
	}

	// //// PRIVATE Function

	private int mapModeToDots(int y, double shrink) {
		// Converts y from the current map mode to millimetres and divides by shrink, the dot size,
		// truncating; dots pass through. For example, 100 thousandths of an inch (2.54 mm) with a
		// dot size of 0.125 gives 20 dots, from 20.32.
		double dblRet = 0;
		int iRet = 0;
		switch (deviceClass.mapMode) {
		case PTR_MM_TWIPS:
			dblRet = y * 0.017638888888888888; // 25.4 mm / 1440 twips
			iRet = (int) (dblRet / shrink);
			break;
		case PTR_MM_ENGLISH:
			dblRet = y * 0.0254; // 0.001 inch in mm
			iRet = (int) (dblRet / shrink);
			break;
		case PTR_MM_METRIC:
			dblRet = y / 100.0; // 0.01 mm in mm
			iRet = (int) (dblRet / shrink);
			break;
		default:
			iRet = y;
			break;
		}
		return iRet;
	}

	/**
	 * Reverse of mapModeToDots. The factors below treat y * dotSize as millimetres and scale that
	 * to map units. Example: 8 times 0.125 is 1 mm, which gives 56 twips (from 56.69), 39
	 * thousandths of an inch or 100 hundredths of a millimetre. Results truncate toward zero.
	 */
	private int dotsToMapMode(int y, double dotSize) {
		double dblRet = 0;
		int iRet = 0;
		switch (deviceClass.mapMode) {
		case PTR_MM_TWIPS:
			dblRet = y * dotSize * 56.69291338582678;
			iRet = (int) (y * dotSize * 56.69291338582678);
			break;
		case PTR_MM_ENGLISH:
			dblRet = y * dotSize * 39.37007874015748;
			iRet = (int) (dblRet);
			break;
		case PTR_MM_METRIC:
			dblRet = y * dotSize * 100;
			iRet = (int) (dblRet);
			break;
		default:
			iRet = y;
			break;
		}
		return iRet;
	}

	protected byte[] characterSetPreprocess(int nSize, byte pData[]) {
		switch (deviceClass.characterSet) {
		case 874:
			return characterSet874Preprocess(pData);
		default:
			return pData;
		}
	}

	protected byte[] characterSet874Preprocess(byte pData[]) {
		byte[] pRet = new byte[2];
		return pRet;
	}

	/**
	 * Drawer status capability, read from the device class.
	 */
	protected boolean getCapStatus() throws JposException {
		return deviceClass.capDrawerStatus;
	}

	protected synchronized boolean getDrawerOpened() throws JposException {
		boolean result = true;

		// Reads the shared DrawerStatus field directly: 1 means opened, and any other value
		// closed.
		if (jposSettings.DrawerStatus == 1)
			result = true;
		else
			result = false;
		return result;
	}

	protected synchronized void openDrawer() throws JposException {
		int status = 0;

		// SequenceIndex picks who opens the drawer. 1: the printer's status control. 2: the cash
		// status control, after it reports status 0. 3: a shared OpenDrawer request, if the drawer
		// status is 0. 4: the cash status control without a status check. Other values do nothing.
		switch (jposSettings.SequenceIndex) {
		case 0x01:
			statusControl.setDrawerOpened(true);
			break;
		case 0x02:
			status = cashStatusControl.getDrawerStatus();
			if (status == 0) {
				cashStatusControl.setDrawerOpened(true);
			}
			break;
		case 0x03:
			status = jposSettings.getDrawerStatus();
			if (status == 0) {
				// Only the request flag is set; this method sends nothing to the port.
				jposSettings.OpenDrawer = true;
			}
			break;
		case 0x04:
			cashStatusControl.setDrawerOpened(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Waits, for the same SequenceIndex as openDrawer, until no open is pending and the drawer
	 * reads closed; sequence 1 only clears the opened flag. The enabled check comes first.
	 * Unknown indexes are ignored.
	 */
	protected synchronized void waitForDrawerClose() throws JposException {
		if (!deviceEnabled) {
			throw new JposException(JPOS_E_DISABLED);
		}
		switch (jposSettings.SequenceIndex) {
		case 0x01:
			statusControl.setDrawerOpened(false);
			break;
		case 0x02:
			cashStatusControl.waitForDrawerClose();
			break;
		case 0x03:
			// The printer's status thread sends the pulse and reads the drawer on each pass.
			while (jposSettings.OpenDrawer || jposSettings.getDrawerStatus() == 1) {
				try {
					// wait releases this service's monitor, so release's notifyAll or the end of
					// the delay in milliseconds ends each wait, and the loop checks both
					// conditions again.
					wait(statusTimeDelay);
				} catch (InterruptedException e) {
					// An interrupt ends the loop early without raising an exception.
					break;
				}
			}
			break;
		case 0x04:
			cashStatusControl.waitForDrawerClose();
			break;
		default:
			break;
		}
	}

	private synchronized Image getImageFromFile(String fileName) throws JposException {
		return null;
	}
}
