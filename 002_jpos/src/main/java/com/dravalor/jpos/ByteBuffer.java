package com.dravalor.jpos;

/**
 * Fixed-capacity buffer that never grows. nUsedLen is the end of the highest byte written, and
 * writes past nAllocLen throw IndexOutOfBoundsException.
 */
public class ByteBuffer
{
	private int 	nAllocLen;
	private int 	nUsedLen = 0;
	private byte	aData[];

	public ByteBuffer( int nAllocLen)
	{
		this.nAllocLen = nAllocLen;
		aData = new byte[ nAllocLen];
	}

	/**
	* Add a data byte to the end of the buffer collection
	*/
	public void addByte( byte b)
		throws IndexOutOfBoundsException
	{
		setByte( nUsedLen, b);
	}

	/**
	* Add a number of data bytes to the end of the buffer collection
	*/
	public void addByte( byte b, int nCount)
		throws IndexOutOfBoundsException
	{
		setByte( nUsedLen, b, nCount);
	}

	/**
	* Add data to the end of the buffer collection
	*/
	public void addData( byte data[])
		throws IndexOutOfBoundsException
	{
		addData( nUsedLen, data, 0, data.length);
	}

	/**
	* Add a number of data bytes to the end of the buffer collection
	*/
	public void addData( byte data[], int nOffset, int nCount)
		throws IndexOutOfBoundsException
	{
		addData( nUsedLen, data, nOffset, nCount);
	}

	public void addData( int nBufferOffset, byte data[], int nOffset, int nCount)
		throws IndexOutOfBoundsException
	{
		// Checked before copying, so an over-long add leaves the buffer unchanged.
		if (nBufferOffset+nCount > nAllocLen)
			throw new IndexOutOfBoundsException();

		System.arraycopy( data, nOffset, aData, nBufferOffset, nCount);

		// Bytes between the old used length and the write offset are zeroed. empty() does not
		// clear old contents, so stale bytes would otherwise reappear.
		if (nBufferOffset+nCount > nUsedLen)
		{
			// fill the unused area with zeros
			for( int i = nUsedLen; i < nBufferOffset; i++)
				aData[ i] = (byte)0;
			// adjust the used length
			nUsedLen = nBufferOffset+nCount;
		}
	}

	/**
	* Sets a data byte at an absolute position of the buffer collection
	*/
	public void setByte( int nOffset, byte b)
		throws IndexOutOfBoundsException
	{
		if (nOffset >= nAllocLen)
			throw new IndexOutOfBoundsException();

		// Writing past the used length extends it to cover this offset, zeroing any gap.
		if (nOffset >= nUsedLen)
		{
			for( int i = nUsedLen; i < nOffset; i++)
				aData[ i] = (byte)0;
			nUsedLen = nOffset+1;
		}

		aData[ nOffset] = b;
	}

	/**
	* Sets a count of data bytes at an absolute position of the buffer collection
	*/
	public void setByte( int nOffset, byte b, int nCount)
		throws IndexOutOfBoundsException
	{
		if (nOffset+nCount > nAllocLen)
			throw new IndexOutOfBoundsException();

		for(int i = nOffset; i < nOffset+nCount; i++)
		{
			aData[ i] = b;
		}

		if (nOffset+nCount > nUsedLen)
		{
			for( int i = nUsedLen; i < nOffset; i++)
				aData[ i] = (byte)0;
			nUsedLen = nOffset+nCount;
		}
	}

	/**
	* Resets the class to its initial empty state
	*/
	public void empty()
	{
		// Only the length is reset; stored bytes stay until overwritten.
		nUsedLen = 0;
	}

	/**
	* Returns the size of allocated memory for this buffer
	*/
	public int getAllocatedSize()
	{
		return nAllocLen;
	}

	/**
	* Returns the byte at the given offset from the start of buffer
	*/
	public byte getByte( int nIndex)
		throws IndexOutOfBoundsException
	{
		// Reads are limited to the used length, not the allocated size.
		if (nIndex >= nUsedLen)
			throw new IndexOutOfBoundsException();

		return aData[ nIndex];
	}

	/**
	* Returns a copy of the whole data in the buffer
	*/
	public byte[] getData()
	{
		byte[] result;

		try
		{
			result = getData( 0, nUsedLen);
		}
		catch( IndexOutOfBoundsException e)
		{
			result = new byte[0];
		}
		return result;
	}

	/**
	* Returns the requested part of the buffer starting at nOffset and having the given
	* nLength.
	*/
	public byte[] getData( int nOffset, int nLength)
		throws IndexOutOfBoundsException
	{
		if (nOffset+nLength > nUsedLen)
			throw new IndexOutOfBoundsException();

		byte[] result = new byte[nLength];
		System.arraycopy( aData, nOffset, result, 0, nLength);

		return result;
	}

	/**
	* Returns the number of bytes in use
	*/
	public int getUsedLength()
	{
		return nUsedLen;
	}

	/**
	* Returns true when there are no data bytes in this buffer
	*/
	public boolean isEmpty()
	{
		return nUsedLen == 0;
	}

	/**
	 * Returns a copy of the used bytes and then empties the buffer.
	 */
	public byte[] removeData()
	{
		byte[] result;

		try
		{
			result = getData( 0, nUsedLen);
			nUsedLen = 0;
		}
		catch( IndexOutOfBoundsException e)
		{
			result = new byte[0];
		}
		return result;
	}
}
