package com.dravalor.jpos;

/**
 * Carries an index into errorlist plus an optional cause. The code is 0 when none is given.
 */
public class POSPrinterException extends Exception {
	
	private int nErrorCode; // store error code
	private Exception originalException; // store original exception if exists
	POSPrinterResources printerResource = new POSPrinterResources(); // store error in resource format in memory for easy access.
		
	public POSPrinterException()
	{
		nErrorCode = 0;
		originalException = null;
	}
	
	public POSPrinterException(int nCode)
	{
	    nErrorCode = nCode;
	    originalException = null;
	}
	
	public POSPrinterException(int nCode, Exception e)
	{
	    nErrorCode = nCode;
	    originalException = e;
	}
	
	public int getErrorCode()
	{
	    return nErrorCode;
	}
	
	public Exception getOriginalException()
	{
	    return originalException;
	}
	
	public void setErrorCode(int nCode)
	{
	    nErrorCode = nCode;
	}
	
	public void setOriginalException(Exception e)
	{
	    originalException = e;
	}
	
	/**
	 * Get the error details as String by searching resource file.
	 * 
	 * @return error string of the particular error code.
	 */
	
	public String getErrorDescription()
	{
	    // The code is used as an index, so it must be 0 to 24, or this throws
	    // ArrayIndexOutOfBoundsException. The default 0 maps to "MapMode".
	    String sKey = errorlist[getErrorCode()];
	    return printerResource.getString(sKey);
	}
	
	/**
	 * Positions are the error codes, so inserting or reordering renumbers them. Each key must
	 * exist in POSPrinterResources or its parent BaseResources, or getString throws
	 * MissingResourceException.
	 */
	public String errorlist[] = {"MapMode","BarCode","CheckHealthInternalSuccess","CheckHealthInternalFailure",
	        "CheckHealthExternalSuccess","CheckHealthExternalFailure","CheckHealthInteractiveSuccess",
	        "CheckHealthInteractiveFailure","DSAlreadyOpen","BadDCVersion","EnableFailed","DisableFailed",
	        "NoDirectIOs","NotOpen","NotClaimed","NotEnabled","Enabled","NotIdle","NotSupported",
	        "ClaimFailed","ReleaseFailed","POSPrinterFailed","ArrayTooSmall","Timeout","PrintImmediateError"}; 
}
