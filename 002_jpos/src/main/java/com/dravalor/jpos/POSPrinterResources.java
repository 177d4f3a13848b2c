/*
 * Supplies printer error and status message text by key as a ListResourceBundle. getString looks
 * up a key in the static contents table first and, through the parent set in the constructor,
 * falls back to BaseResources. POSPrinterException creates one of these per exception and indexes
 * it with the keys in its errorlist.
 */
package com.dravalor.jpos;

import java.util.ListResourceBundle;

/**
 * ListResourceBundle builds its lookup from getContents, so every row of contents must be a
 * two-element pair of a String key and its value.
 */
public class POSPrinterResources extends ListResourceBundle {

	/**
	 * Keys not listed here, such as the base ones in POSPrinterException.errorlist ("NotOpen"),
	 * are looked up in BaseResources.
	 */
	public POSPrinterResources() {
		// Each instance creates a new BaseResources parent; without that parent, keys absent from
		// this table would make getString throw MissingResourceException.
		setParent(new BaseResources());
	}

	@Override
	public Object[][] getContents() {
		// Returns the shared static array itself, not a copy.
		return contents;
	}
	
	/**
	 * Each row is {key, message}, and keys are matched exactly and case-sensitively, so a key here
	 * must be spelled the same as in errorlist. A key that also exists in the parent is answered
	 * by this table first. ValidationFailed ends in "at index " with a trailing space, so its text
	 * reads as a prefix for a position placed after it. NotRotated and AlreadyRotated name
	 * PTR_RP_NORMAL literally.
	 */
	private static final Object[][] contents = {
			// MapMode contains the error string for the MapMode conversion error
	        { "MapMode","Error In MapMode Conversion or Invalid MapMode" },
	        { "BarCode","Either BarCode Is Not Valid Or It's Data Is Not valid" },
	        { "BadParameter","One of the parameters contains an invalid value." },
	        { "NoHardware","The printer is either not attached, off or offline." },
	        { "Timeout","The printer operation failed to complete in the alloted time." },
	        { "NoGraphics","Graphic printing is not supported on the specified station." },
	        { "NoColor","Color printing is not supported on the specified station." },
	        { "NoBarCodes","Bar Code printing is not supported on the specified station." },
	        { "NoKnife","The receipt station of this printer does not support cutting paper." },
	        { "Busy","The printer is busy and cannot process the request now." },
	        { "NotRotated","PTR_RP_NORMAL invalid while not in rotated print mode." },
	        { "AlreadyRotated","Only PTR_RP_NORMAL is valid while in rotated print mode." },
	        { "RotationNotSupported","The rotation mode requested is not supported on the specified station." },
	        { "NoSlipFlip","The slip station of this printer does not support slip flipping." },
	        { "NoMarkFeed","The receipt station of this printer does not support mark feeding." },
	        { "NoStation","The specified station is not supported by this printer." },
	        { "TransactionsNotSupported","Transactions are not supported by this printer." },
	        { "NoSlipInserted","No slip was detected in the printer during EndInsertion processing." },
	        { "SlipStillInserted","A slip was still detected in the printer during EndInsertion processing." },
	        { "Failure","The printer reported a generic failure." },
	        { "CoverOpen","One or more of the printer covers are open." },
	        { "InvalidSlipAction","The request slip action is not valid in the present slip insertion/removal mode." },
	        { "ValidationFailed","Validation of the print data failed at index " },
	        { "SlipEmpty","There is no form inserted in the slip station." },
	        { "ReceiptEmpty","The receipt station is out of paper." },
	        { "InvalidTransactionStation","Invalid station. A different station is set for transaction printing." },
	        { "AlreadyInTransaction","Station is already in transaction mode." },
	        { "NoRotation","This operation is not allowed in rotated print mode." },
	        { "NoSideways","This operation is not allowed in sideways print mode." },
	        { "PrinterBusy","Printer is busy." },
	        { "BadCheckHealthLevel","The value of the nLevel parameter is invalid." },
	        { "CheckHealthGeneralFailure","checkHealth: Failed - checkHealth is invalid at this time." },
	        // CheckHealth contains the error string for the check health function 
	        { "CheckHealthInternalSuccess","checkHealth (Internal): Successful" },
	        { "CheckHealthInternalFailure","checkHealth (Internal): Failed" },
	        { "CheckHealthExternalSuccess","checkHealth (External): Successful" },
	        { "CheckHealthExternalFailure","checkHealth (External): Failed" },
	        { "CheckHealthInteractiveSuccess","checkHealth (Interactive): Successful" },
	        { "CheckHealthInteractiveFailure","checkHealth (Interactive): Failed" },
	        // PrintImmediateError contains the error string for the printImmediate function
	        { "PrintImmediateError","Error In printImmediate Function" },  
	};}
