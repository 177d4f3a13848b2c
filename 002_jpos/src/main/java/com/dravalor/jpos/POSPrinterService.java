package com.dravalor.jpos;

import com.dravalor.jpos.JNativePort.JNativeCommonPort;
import com.dravalor.jpos.JNativePort.JNativeCommonPortReferenceCounter;
import com.dravalor.jpos.JNativePort.JNativeSharedPort;
import com.dravalor.jpos.JNativePort.JNativeSharedPortException;
import java.lang.reflect.Constructor;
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


	public class TransactionHandling 
	{
		ByteBuffer tempBuffer = null;
		
		int nSize;
		/**
		 * Each queued transaction buffer adds its size to the outer service's running byte count
		 * and one to nLF. For example, buffers of 10 and 5 bytes give nTransactionCounter 15 and
		 * nLF 2.
		 */
		public TransactionHandling(int nSize, ByteBuffer tempBuffer) 
		{
			
			this.nSize = nSize;
			this.tempBuffer = tempBuffer;
			nTransactionCounter = nTransactionCounter + nSize;
			nLF++;
		}
		
		public ByteBuffer getBuffer() 
		{
			return tempBuffer;
		}
	}
	

	private JposSettings jposSettings;
 	private DeviceClass deviceClass = null;  	 

	private long errorResponseTimeout;

	private EventCallbacks eventCallbacks;
	
	private long statusTimeDelay;
	private long statusTimeout;

	private String portName;
	private String portSettings;



	protected boolean m_bCapStatisticsReporting;
	protected boolean m_bCapUpdateStatistics;
	protected boolean bMapCharacterSet;
	
	
 
	protected ByteBuffer byteBuffer;
	protected int inputDatasize;
	protected ParseData parseData;
	protected ByteBuffer commonBuffer;      
	
	protected Vector vTransactionVector;
	
	protected byte[] asbMessage;
	protected byte logoLocation;
	protected byte[] asbCheckResults;
	
	protected byte[] directIODataRecd;
	protected byte[] parseOutput;
	protected byte[] lastByte;
	
	protected String[] checkHealthStringArray = new String[23];
	
	
	protected JNativeCommonPort jNativeCommonPort;
	protected JNativeCommonPortReferenceCounter jNativeCommonPortReferenceCounter;
	protected JNativeCommonPort RealjNativeCommonPort;
	protected JNativeCommonPortReferenceCounter RealjNativeCommonPortReferenceCounter;

	
	protected StatusControl statusControl;
	protected EventControl eventControl;

	protected CashStatusControl cashStatusControl;
	protected CashEventControl cashEventControl;
	

	protected BMP bitImage;
	protected DRAVALORImage JaiImage;
	
	protected long timeout;

	protected int nTransactionStatus;
	
	protected int nTransactionCounter;
	protected int nLF;
	
	protected int nTransactionStation;
	protected boolean asyncMode;
	
	protected ResourceBundle strResources;
	protected ResourceBundle ptrResources;    




	protected boolean cashDrawerServiceProvider;

	private boolean doWaitForFitStation;

	private static final String COMPANY_NAME = "Sample Company";
	private static final String DEVICE_NAME_PRINTER = "JavaPOS POSPrinter";
	private static final String DEVICE_NAME_CASHDRAWER = "JavaPOS CashDrawer";
	private static final String SOBJECT_NAME = "Service Object";
	/**
	 * This follows the JavaPOS version format major*1000000 + minor*1000 + build, so 1004013 reads
	 * as 1.4.13.
	 */
	private static final int SOBJECT_VERSION = 1004013;

	private String logicalDeviceName;
	private String checkHealthText;
	private boolean claimed;
	private boolean deviceEnabled;
	private String deviceServiceDescription;
	private String physicalDeviceDescription;
	private String physicalDeviceName;
	private String topLogo;
	private String bottomLogo;

     


	protected POSPrinterService(JposSettings jposSettings)   
	{
		this(jposSettings,false);      
	}

	protected POSPrinterService(JposSettings jposSettings, boolean cashDrawerServiceProvider)
	{
		this.jposSettings = jposSettings;
		logicalDeviceName = this.jposSettings.getLogicalDeviceName();
		physicalDeviceDescription = this.jposSettings.getPhysicalDeviceDescription();
		physicalDeviceName = this.jposSettings.getPhysicalDeviceName();
		portName = this.jposSettings.getPortName();
		portSettings = this.jposSettings.getPortSettings();
		statusTimeDelay = this.jposSettings.getStatusTimeDelay();
		// statusTimeout is filled from getStatusTimeDelay as well, so both values start equal.
		statusTimeout = this.jposSettings.getStatusTimeDelay();

		this.cashDrawerServiceProvider = cashDrawerServiceProvider;

		parseData = new ParseData();
		vTransactionVector = new Vector();
		
		strResources = ResourceBundle.getBundle("com.dravalor.jpos.BaseResources", Locale.getDefault());
		ptrResources = ResourceBundle.getBundle("com.dravalor.jpos.POSPrinterResources", Locale.getDefault());
		

		// The bitmap setting arrays hold two slots, matching the two bitmap filenames. They are
		// built only for the printer provider, so a drawer-only instance leaves them as they were.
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



	public synchronized void setDeviceEnabled(boolean enable) throws JposException
	{

		if(enable)
		{
			if(jposSettings.getDeviceCatagory().equals("POSPrinter"))
			{

				if(!jposSettings.getPRTClaimed())
				{


				}
			}
			if(jposSettings.getDeviceCatagory().equals("CashDrawer"))
			{

				if(!jposSettings.getCDSClaimed())
				{


				}
			}

			// Threads start only when neither printer nor drawer is enabled yet. If the other one
			// is already enabled, only this category's flag is set and no threads are started
			// here.
			if ((!jposSettings.getPRTEnabled())&&(!jposSettings.getCDSEnabled())) 
			{

				if(jposSettings.getDeviceCatagory().equals("POSPrinter"))
				{
					deviceEnabled = true;				
					eventControl.startServiceThread();

					statusControl.startServiceThread();
					jposSettings.setPRTEnabled(true);

				}

				if(jposSettings.getDeviceCatagory().equals("CashDrawer"))
				{
					deviceEnabled = true;
					cashEventControl.startServiceThread();

					cashStatusControl.startServiceThread();
					jposSettings.setCDSEnabled(true);

				}


			}
			else
			{
				if(jposSettings.getDeviceCatagory().equals("POSPrinter"))
					jposSettings.setPRTEnabled(true);
				if(jposSettings.getDeviceCatagory().equals("CashDrawer"))
					jposSettings.setCDSEnabled(true);					

			}


		}
		else
		{

			// SequenceIndex tells which services were opened on the shared port and in which order
			switch(jposSettings.SequenceIndex)
			{
 			case 0:
			break;
			case 1:
				jposSettings.setPRTEnabled(false);
				jposSettings.SequenceIndex = 0;
				deviceEnabled = false;
				eventControl.stopServiceThread();
				statusControl.stopServiceThread();
				jposSettings.setPRTEnabled(false);
			break;
			case 2:
				jposSettings.setCDSEnabled(false);
				jposSettings.SequenceIndex = 0;
				deviceEnabled = false;
				cashEventControl.stopServiceThread();
				cashStatusControl.stopServiceThread();
				jposSettings.setCDSEnabled(false);								
			break;
			// Only a printer-category service stops its threads here; a drawer only clears its
			// flag. The index then drops to 1, as if only the printer were open.
			case 3:

					if(jposSettings.getDeviceCatagory().equals("POSPrinter"))
					{
						jposSettings.setPRTEnabled(false);
						deviceEnabled = false;
						eventControl.stopServiceThread();
						statusControl.stopServiceThread();
						jposSettings.setPRTEnabled(false);
					}
					if(jposSettings.getDeviceCatagory().equals("CashDrawer"))
						jposSettings.setCDSEnabled(false);

					jposSettings.SequenceIndex = 1;								
			break;
			// Case 4 stops the threads and clears the enabled flags of both printer and drawer,
			// whichever service is being disabled.
			case 4:
				jposSettings.setPRTEnabled(false);							
				jposSettings.SequenceIndex = 0;
				deviceEnabled = false;
				eventControl.stopServiceThread();
				statusControl.stopServiceThread();
				jposSettings.setPRTEnabled(false);
				jposSettings.setCDSEnabled(false);				
				jposSettings.SequenceIndex = 0;
				deviceEnabled = false;
				cashEventControl.stopServiceThread();
				cashStatusControl.stopServiceThread();
				jposSettings.setCDSEnabled(false);
				break;
			}
		}
			






	}

	public String getDeviceServiceDescription() throws JposException
	{
		return deviceServiceDescription;
	}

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


	public synchronized int  getPowerNotify() throws JposException
	{    		return JPOS_PN_ENABLED;
	}

	/**
	 * The requested value is never stored; the call only fails while the device is enabled.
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
		if(!deviceEnabled) 
			return JPOS_PS_ONLINE;

		return JPOS_PS_ONLINE;
	}

// Gives the current JavaPOS State
	public synchronized int  getState() throws JposException
	{
		return  2;
	}
 	public synchronized void checkHealth(int level) throws JposException
	{
	}


	public synchronized void claim(int claimTimeout) throws JposException
	{


		long result = 0;
		// The native port is claimed only when neither printer nor drawer holds a claim. Otherwise
		// the else branch just sets this category's flag and does not touch the port.
		if ((!jposSettings.getPRTClaimed()) &&(!jposSettings.getCDSClaimed()))
		{
			if ((jposSettings.getDeviceCatagory().equals("POSPrinter"))&& (!claimed)) 
			{	


		    	try 
				{
					if(jposSettings.getDeviceCatagory().equals("POSPrinter"))
						jposSettings.setPRTClaimed(true);
					if(jposSettings.getDeviceCatagory().equals("CashDrawer"))
						jposSettings.setCDSClaimed(true);



					// Thermal devices pass true as the second claim argument; every other class
					// passes false.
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
					throw new JposException(JPOS_E_NOSERVICE,"Can not open the communications port.", e);
				}

				// A nonzero result means the port claim failed; the claim and open flags for this
				// category are cleared before the exception.
				if(result != 0)
				{
					if(jposSettings.getDeviceCatagory().equals("POSPrinter"))
					{
						jposSettings.setPRTClaimed(false);
						jposSettings.setPRTOpened(false);
				    }		
					if(jposSettings.getDeviceCatagory().equals("CashDrawer"))
					{
						jposSettings.setCDSClaimed(false);
						jposSettings.setCDSOpened(false);
					}

					claimed = false;
					throw new JposException(JPOS_E_NOSERVICE,"Can not open the communications port.");

				}

 			}
			if (jposSettings.getDeviceCatagory().equals("CashDrawer")) 
			{

				if(!claimed)
				{
			    	try 
					{
						if(jposSettings.getDeviceCatagory().equals("POSPrinter"))
							jposSettings.setPRTClaimed(true);
						if(jposSettings.getDeviceCatagory().equals("CashDrawer"))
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
						throw new JposException(JPOS_E_NOSERVICE,"Can not open the communications port.", e);
					}
				} 

				// On a failed drawer claim no exception is thrown; the flags are cleared and
				// close() drops this service's share of the port usage count.
				if(result != 0)
				{
					if(jposSettings.getDeviceCatagory().equals("POSPrinter"))
					{
						jposSettings.setPRTClaimed(false);
						jposSettings.setPRTOpened(false);
					}
					if(jposSettings.getDeviceCatagory().equals("CashDrawer"))
					{
						jposSettings.setCDSClaimed(false);
						jposSettings.setCDSOpened(false);
					}

					claimed = false;
					close();

				}
 			}

		}
		else
		{
			if(jposSettings.getDeviceCatagory().equals("POSPrinter"))
				jposSettings.setPRTClaimed(true);
			if(jposSettings.getDeviceCatagory().equals("CashDrawer"))
				jposSettings.setCDSClaimed(true);
		}

	}	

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

		// This empties the transaction queue and resets the byte count; nLF is left as it is.
		vTransactionVector.removeAllElements();
		nTransactionCounter=0;
	}
	
	public synchronized void close() throws JposException
	{
		if(jposSettings.getDeviceCatagory().equals("POSPrinter"))
		{
			jposSettings.setPRTOpened(false);
		}
		if(jposSettings.getDeviceCatagory().equals("CashDrawer"))
		{
			jposSettings.setCDSOpened(false);
		}

		// PortUsageCount counts open() calls on this settings object. Only the last close releases
		// the native port and resets every shared flag; earlier closes just decrement it.
		if(jposSettings.PortUsageCount == 1 )
		{	

 			jposSettings.setPRTEnabled(false);
 			jposSettings.setCDSEnabled(false);
 
 			jposSettings.setPRTClaimed(false);
 			jposSettings.setCDSClaimed(false);
 
 			jposSettings.setPRTOpened(false);
 			jposSettings.setCDSOpened(false);
    
 
 			// Only the printer controls are dropped here; the cash drawer controls stay
 			// referenced.
 			eventControl = null;
 			statusControl  = null;
 
 			try 
 			{
 				// The reference is released before the port is closed, and the fields are nulled
 				// only after both calls succeed. If either throws, PortUsageCount and
 				// SequenceIndex stay unchanged.
 				jNativeCommonPortReferenceCounter.deleteReference(jNativeCommonPort);
 				jNativeCommonPort.close();
 
 				jNativeCommonPortReferenceCounter = null;
 				jNativeCommonPort = null;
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
 			jposSettings.PortUsageCount--;
 		}

	
	}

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

	public synchronized void open(String logicalDeviceName,
				EventCallbacks eventCallbacks)
						throws JposException
	{

		this.logicalDeviceName = logicalDeviceName;
		this.eventCallbacks = eventCallbacks;
		
		// Only the first service to open the port builds the port, the device class and the
		// control threads; a later one just raises the usage count and records the open order.
		if((!jposSettings.getPRTOpened()) &&(!jposSettings.getCDSOpened()))
	 	{

	 		try 
			{				
				jNativeCommonPortReferenceCounter = JNativeSharedPort.getInstance().getJNativeCommonPortReferenceCounter(jposSettings.getPortName(),jposSettings.getPortSettings());

	 			jNativeCommonPort = jNativeCommonPortReferenceCounter.checkOut();
				
				if( jNativeCommonPort == null )
  					throw new JposException(JPOS_E_NOSERVICE, "Can not open the communication port.");
				
				// The port is checked out and checked in right away, only to prove it can be
				// obtained; the reference counter is kept and passed to the status control.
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

 				deviceClass = (DeviceClass)constructor.newInstance(new Object[] {new Boolean(true), 
						 																 new Boolean(true)});
				


			}
			catch (Exception e) 
			{
				throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
			}
			if (jposSettings.getDeviceCatagory().equals("POSPrinter")) 
			{  
				eventControl = new EventControl(this, this.eventCallbacks,
											  errorResponseTimeout, cashDrawerServiceProvider);


				statusControl = new StatusControl(jposSettings,	eventControl,
												      deviceClass, jNativeCommonPortReferenceCounter,
												      portName, portSettings,
													statusTimeDelay, statusTimeout, doWaitForFitStation);	
				jposSettings.setPRTOpened(true);
				jposSettings.SequenceIndex = 1;
				jposSettings.PortUsageCount++;

				//printer
				nTransactionStatus = 0;
				
			}
 			if (jposSettings.getDeviceCatagory().equals("CashDrawer")) 
 			{  
				cashEventControl = new CashEventControl(this,eventCallbacks,
											 	  errorResponseTimeout, cashDrawerServiceProvider);

				cashStatusControl = new CashStatusControl(jposSettings, cashEventControl,
														deviceClass, jNativeCommonPortReferenceCounter,
														portName, portSettings,
														statusTimeDelay, statusTimeout, doWaitForFitStation);
				
				jposSettings.setCDSOpened(true);
				jposSettings.SequenceIndex = 2;
				jposSettings.PortUsageCount++;
				

 			}
		} 
		else
		{
			if(jposSettings.getDeviceCatagory().equals("POSPrinter"))
			{
				jposSettings.setPRTOpened(true);
				jposSettings.SequenceIndex = 4;
				jposSettings.PortUsageCount++;
			
			} 
			if(jposSettings.getDeviceCatagory().equals("CashDrawer"))
			{ 
				jposSettings.setCDSOpened(true);
				jposSettings.SequenceIndex = 3;
				jposSettings.PortUsageCount++;
		
			}
	 	}

		
	}

}
