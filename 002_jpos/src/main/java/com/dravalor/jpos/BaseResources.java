/*
 * Supplies English message texts as a ListResourceBundle, such as errors for a device that is not
 * open, claimed or enabled, and service descriptions. Each row of contents pairs a lookup key with
 * its message. The ResourceBundle machinery answers getString or getObject calls by key from that
 * table, and a missing key raises MissingResourceException.
 */
package com.dravalor.jpos;

import java.util.ListResourceBundle;

public class BaseResources extends ListResourceBundle {

    /**
     * The first column holds the keys that callers look up, so renaming one breaks every lookup
     * that still uses the old key, while message texts can change freely. Every value is a String
     * even though the array type is Object.
     */
    private static final Object[][] contents = {
    			{"BASE", 				"Basic Error"},
    			{"DSAlreadyOpen", 		"The Device Service is already opened. This indicates that the Device Control has a bug."},
    			{"BadDCVersion", 		"The JavaPOS device control must support at least specification level 1.2.0"},
    			{"NoPowerNotification", "This device does not support power notification. Check the CapPowerReporting property before accessing this property."},
   				{"EnableFailed", 		"The device could not be enabled successfuly."},
    			{"DisableFailed", 		"The device could not be disabled successfully."},
    			{"NoDirectIOs", 		"This device does not support any DirectIO commands."},
    			{"NotOpen", 			"The open method must be called successfully before accessing this property or method."},
    			{"NotClaimed", 			"The claim method must be called successfully before accessing this property or method."},
    			{"NotEnabled", 			"The DeviceEnabled property must be set to true before accessing this property or method."},
    			{"Enabled", 			"The DeviceEnabled property must be false before accessing this property or method."},
    			{"NotIdle", 			"The device state must be idle before accessing this property or method."},
    			{"NotSupported", 		"The requested property or method is not supported by this device."},
    			{"ClaimFailed", 		"Exclusive access to the device could not be obtained."},
    			{"ReleaseFailed", 		"Exclusive access to the device could not be relinquished."},
				{"CashDrawerDesc",		"JavaPOS CashDrawer Device Service"},
				{"POSPrinterDesc",		"JavaPOS POSPrinter Device Service By Examplesoft"},
				{"CashDrawerFailed",	"Failed to communicate with CashDrawer SO"},
				{"POSPrinterFailed",	"Failed to communicate with POSPrinter SO"},
				{"ArrayTooSmall",		"Array is too small for return data"},
    			{"Timeout", 			"Timeout value < -1"},
        		{"NoOSSupport",			"Invalid Operating System"},
        		{"StatisticsFailed", 	"Statistics Object is not created"},
        		{"NoModelName", 		"Model Not Defined"},

    		};

	/**
	 * Returns the shared static array itself rather than a copy; ListResourceBundle reads it when
	 * it builds its key table.
	 */
	@Override
	public Object[][] getContents() {
		return contents;
	}

}
