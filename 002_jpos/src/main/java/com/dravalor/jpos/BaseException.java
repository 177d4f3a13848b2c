/*
 * Carries an integer error code and an optional wrapped exception, and turns the code into a fixed
 * English description for toString. getErrorDescription subtracts EC_BASE from the code and uses
 * the result as an index into asErrorDescriptions. A code outside that table, such as 7, falls
 * back to the EC_UNDEFINED entry.
 */
package com.dravalor.jpos;

public class BaseException extends java.lang.Exception
{
	public static final int EC_BASE = 	0;
	public static final int EC_UNDEFINED = 	EC_BASE + 0;
	public static final int EC_FILE_NOT_FOUND = 	EC_BASE + 1;
	public static final int EC_MISSING_DATA = 	EC_BASE + 2;
	public static final int EC_BAD_DATA_FORMAT = 	EC_BASE + 3;
	public static final int EC_LOAD_FAILURE = 	EC_BASE + 4;

	/**
	 * EC_BASE equals EC_UNDEFINED, so the default code reads as undefined. No constructor passes a
	 * message to super, so getMessage returns null in every case.
	 */
	public BaseException ()
	{
		super();

		nErrorCode = EC_BASE;
		originalException	= null;
	}

	public BaseException (int nErrorCode)
	{
		super();

		this.nErrorCode	= nErrorCode;
		originalException	= null;
	}

	public BaseException (int nErrorCode, Exception originalException)
	{
		super();

		this.nErrorCode = nErrorCode;
		this.originalException = originalException;
	}

	public int getErrorCode()
	{
		return nErrorCode;
	}

	public Exception getOriginalException()
	{
		return originalException;
	}

	protected void setErrorCode( int nErrorCode)
	{
		this.nErrorCode = nErrorCode;
	}

	protected void setOriginalException( Exception originalException)
	{
		this.originalException = originalException;
	}

	/**
	 * Returns a fixed literal, so toString prints this name for subclasses too unless they
	 * override it.
	 */
	public String getClassName()
	{
		return "com.dravalor.jpos.BaseException";
	}

	public String getErrorDescription()
	{
		int nIndex = getErrorCode();
		if (nIndex >= BaseException.EC_BASE &&
		nIndex < BaseException.EC_BASE + asErrorDescriptions.length)
		{
			return asErrorDescriptions[nIndex - BaseException.EC_BASE];
		}
		else
		{
			return asErrorDescriptions[BaseException.EC_UNDEFINED];
		}
	}

	/**
	 * The text after "nErrorCode = " is the description, not the number; for code 3 it is the
	 * EC_BAD_DATA_FORMAT sentence.
	 */
	public String toString()
	{
		StringBuffer sbDescription = new StringBuffer(100);

		// plus class name
		sbDescription.append(getClassName());

		// description
		sbDescription.append(": nErrorCode = ");
		sbDescription.append(getErrorDescription());

		if ( originalException != null)
		{
			sbDescription.append(", originalException = ");
			sbDescription.append(originalException.toString());
		}

		return sbDescription.toString();
	}

	/**
	 * Entries are ordered to match the EC_ codes, with index equal to the code minus EC_BASE. A
	 * new code needs an entry at the matching position here, or it falls back to the undefined
	 * text.
	 */
	private static final String[] asErrorDescriptions =
												{
												"EC_UNDEFINED: The exact nature of the exception could not be determined.",
												"EC_FILE_NOT_FOUND: The specified file  could not be located.",
												"EC_MISSING_DATA: The specifed property name was not found.",
												"EC_BAD_DATA_FORMAT: The specified property's value is in an invalid format.",
												"EC_LOAD_FAILURE: Properties could not be loaded from the specified file."
												};

	private int nErrorCode;
	private Exception originalException;
}
