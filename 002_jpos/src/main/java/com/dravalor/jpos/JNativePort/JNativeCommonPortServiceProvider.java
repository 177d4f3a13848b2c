/*
 * Defines the calls each native port binding provides: open result, claim and release, close,
 * timed reads and writes, printer status and cash-drawer control. The three Windows classes
 * implement every method by forwarding it to a native method of the same shape.
 */
package com.dravalor.jpos.JNativePort;

public interface JNativeCommonPortServiceProvider {

   long openResult()
            throws JNativeSharedPortException;

   long claim(long nTimeOut, boolean bBlocking)
            throws JNativeSharedPortException;

   void release()
            throws JNativeSharedPortException;

   void close()
            throws JNativeSharedPortException;

   int readData(byte[] pBuffer, int nBufferSize, long nTimeOut)
            throws JNativeSharedPortException;

   int writeData(byte[] pBuffer, int nBufferSize, long nTimeOut)
            throws JNativeSharedPortException;

   int getPrinterStatus(long nTimeOut) throws JNativeSharedPortException;

   int getCashDrawerStatus(long nTimeOut) throws JNativeSharedPortException;

   int OpenDrawer(long pinNo, long pulseOnTime, long pulseOffTime) throws JNativeSharedPortException;

   int WaitForUntilDrawerClose(boolean waitForDrawerClose) throws JNativeSharedPortException;

   boolean WaitForCompletePrinting(long nTimeout) throws JNativeSharedPortException;

}
