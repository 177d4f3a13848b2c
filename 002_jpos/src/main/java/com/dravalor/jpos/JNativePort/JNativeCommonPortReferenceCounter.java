/*
 * Counts the users of one named port and lends out the single port object behind it.
 * JNativeSharedPort creates a counter with a count of 1 and raises the count for each later
 * request with the same name. checkOut opens the port on demand; checkIn and deleteReference give
 * it back. decUsageCount closes and drops the port when the count falls to 0. All methods that
 * touch the count or the port are synchronized on the counter.
 */
package com.dravalor.jpos.JNativePort;

public class JNativeCommonPortReferenceCounter {
   private int PortUsageCount=0;
   private String portName=null;
   private String portSettings=null;
   private JNativeCommonPort jNativeCommonPort=null;
   /**
    * True only while checkOut has handed out a successfully opened port and it has not yet been
    * checked in or deleted.
    */
   private boolean checkedOut=false;

   public JNativeCommonPortReferenceCounter(String portName,String portSettings) {
      PortUsageCount=1;
      this.portName=portName;
      this.portSettings=portSettings;
	}

	protected synchronized void incUsageCount() { PortUsageCount++; }
	protected synchronized void decUsageCount() {
      PortUsageCount--;
      // The port is closed only when the count reaches exactly 0. Close errors are ignored, so the
      // reference is always cleared.
      if( PortUsageCount==0 ) {
         if( jNativeCommonPort!=null ) {
            try { jNativeCommonPort.close(); } catch( Exception e ) { }
         }
         jNativeCommonPort=null;
      }
   }
	protected synchronized int getUsageCount() { return PortUsageCount; }
   public String getPortName() { return portName; }
   public String getPortSettings() { return portSettings; }

   public synchronized JNativeCommonPort checkOut()
         throws JNativeSharedPortException {
      // The port is built only on the first checkOut, or after a failed open or a deleteReference
      // has cleared it.
      if( jNativeCommonPort==null ) {
         jNativeCommonPort=JNativeSharedPort.getInstance()
               .getJNativeCommonPort(portName,portSettings);
      }
      if( jNativeCommonPort!=null ) {
         // Only an open result of 0 counts as success. Any other value discards the port, so the
         // method returns null and the next checkOut builds a fresh one.
         if( jNativeCommonPort.openResult()==0 ) {
            checkedOut=true;
         } else { // open failed
            checkedOut=false;
            jNativeCommonPort=null;
         }
      }
      return jNativeCommonPort;
   }

   public synchronized void checkIn( JNativeCommonPort jNativeCommonPort ) {
      if( !checkedOut ) return;
      // Compares by identity, so only the exact instance this counter lent can be checked in.
      if( this.jNativeCommonPort!=jNativeCommonPort ) return;
      checkedOut=false;
      notify();
   }

   /**
    * Give a chance to shutdown and clean port after exception has occured
    * caller should fire an checkOut() again
    */
    public synchronized void deleteReference(JNativeCommonPort jNativeCommonPort) {
       if( this.jNativeCommonPort!=jNativeCommonPort ) return;
       if( jNativeCommonPort!=null ) {
          try { jNativeCommonPort.close(); } catch( Exception e ) { }
       }
       this.jNativeCommonPort=null;
       checkedOut=false;
       notify();
    }
}
