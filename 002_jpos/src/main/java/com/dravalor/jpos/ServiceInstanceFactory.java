/*
 * Builds a printer or cash drawer service from a JavaPOS registry entry. createInstance copies the
 * entry's properties into one static JposSettings object, picks POSPrinterService or
 * CashDrawerService from the deviceCategory property, and stores the result by logical device
 * name. The settings object is created once and reused, so each call passes the same object to the
 * new service and overwrites the fields that earlier calls set.
 */
package com.dravalor.jpos;

import java.util.Hashtable;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public final class ServiceInstanceFactory
	implements JposServiceInstanceFactory
{
	//================================================================================
	// Class Constants.
	//================================================================================
	public static final int DEVICE_TYPE_POSPRINTER = 1;
	public static final int DEVICE_TYPE_CASHDRAWER = 2;


	//================================================================================
	// Variables.
	//================================================================================
	/**
	 * Service instances created so far, keyed by logical device name.
	 */
    private static Hashtable existingInstances = new Hashtable();
	/**
	 * Created on the first call and then reused by every later call, including calls through other
	 * factory objects, because it is static.
	 */
	private static JposSettings jposSettings;

	//================================================================================
	// Create Instances..
	//================================================================================
    public JposServiceInstance createInstance(String logicalDeviceName, JposEntry serviceEntry)
		throws JposException
	{
    	JposServiceInstance myInstance = null;

        // Check whether 'serviceClass' property is available or not.
        if ( !serviceEntry.hasPropertyWithName("serviceClass") )
        {
			// serviceClass property is not available.
			String errStr = "The JposEntry does not contain the 'serviceClass' property";
            // Thrown before the try block, so this message reaches the caller as it is, without
            // being wrapped.
            throw new JposException(JposConst.JPOS_E_NOSERVICE, errStr);
		}

		// Any failure here becomes JPOS_E_NOSERVICE with the cause attached. That includes a
		// missing or unknown deviceCategory and a statusTimeDelay that is not a Long.
		try
		{
			if (jposSettings == null)
			{
				jposSettings = new JposSettings();
			}

			// A value that is not a String fails its cast here, and the catch below turns that
			// into JPOS_E_NOSERVICE.
			jposSettings.setDeviceCatagory((String)serviceEntry.getPropertyValue("deviceCategory"));
			jposSettings.setDeviceClassName((String)serviceEntry.getPropertyValue("deviceClassName"));

			jposSettings.setLogicalDeviceName((String)serviceEntry.getPropertyValue("logicalName"));

			jposSettings.setProductDescription((String)serviceEntry.getPropertyValue("productDescription"));
			jposSettings.setProductName((String)serviceEntry.getPropertyValue("productName"));

			jposSettings.setPortName((String)serviceEntry.getPropertyValue("portName"));
			jposSettings.setPortSettings((String)serviceEntry.getPropertyValue("portSettings"));

			jposSettings.setStatusTimeDelay((Long)serviceEntry.getPropertyValue("statusTimeDelay"));

			if (jposSettings.getDeviceCatagory().equals("POSPrinter"))
			{
				myInstance = new POSPrinterService(jposSettings);
			}
			else if (jposSettings.getDeviceCatagory().equals("CashDrawer"))
			{
				// Pin and pulse timing are read only for cash drawers, so a printer call leaves
				// any values from an earlier cash drawer call in the shared settings.
				jposSettings.setPinNo((Long)serviceEntry.getPropertyValue("PinNo"));
				jposSettings.setPulseOnTime((Long)serviceEntry.getPropertyValue("PulseOnTime"));
				jposSettings.setPulseOffTime((Long)serviceEntry.getPropertyValue("PulseOffTime"));

				myInstance = new CashDrawerService(jposSettings);
			}
			else
			{
				throw new JposException(JposConst.JPOS_E_NOSERVICE,
					"Unknown deviceCategory " + jposSettings.getDeviceCatagory());
			}
		}
		catch (Exception exception)
		{
			// This also catches the unknown-category exception thrown just above, so that message
			// survives only as the cause.
			throw new JposException(JposConst.JPOS_E_NOSERVICE,
				"Could not create the service instance!", exception);
		}

		// Replaces any earlier instance stored under the same logical name in this static table.
		existingInstances.put(logicalDeviceName, myInstance);

		return myInstance;
    }
}
