/*
 * Keeps one process-wide registry of port reference counters, keyed by port name, and builds port
 * objects by name prefix. Callers obtain the singleton with getInstance and request a counter by
 * name and settings. The counter later calls getJNativeCommonPort to build the actual port.
 */
package com.dravalor.jpos.JNativePort;

import java.util.Vector;

public class JNativeSharedPort {

   private JNativeSharedPort() {
      super();
   }

   /**
    * Return an internal object which can provide services to access port.
    * NOTE not mean the physical port
    * Not synchronized: a counter's checkOut calls it holding the counter's monitor, while
    * getJNativeCommonPortReferenceCounter takes this monitor before a counter's.
    */
   protected JNativeCommonPort getJNativeCommonPort(String portName, String portSettings)
         throws JNativeSharedPortException {
      // Chooses by prefix, for example /dev/ttyS0 gives the serial class and SOCKET:host gives the
      // Ethernet class. A name matching no prefix throws with code 1.
      if( portName.startsWith("/dev/ttyS") )
         return new JNativeCommonPort4LinuxSerial(portName, portSettings);
      else if( portName.startsWith("/dev/parport") )
         return new JNativeCommonPort4LinuxParallel(portName, portSettings);
      else if( portName.startsWith("/dev/usb") )
         return new JNativeCommonPort4LinuxUSB(portName, portSettings);
      else if( portName.startsWith("SOCKET:") )
         return new JNativeCommonPort4LinuxEthernet(portName, portSettings);
      else throw new JNativeSharedPortException("Port type specified is not supported", 1);
   }

   /**
    * Returns reference on local physical port usage
    */
    public synchronized JNativeCommonPortReferenceCounter getJNativeCommonPortReferenceCounter(String portName,
          String portSettings) throws JNativeSharedPortException {
       JNativeCommonPortReferenceCounter jrpc=null,jnewrpc=null;

       // A linear search matching on port name only; settings are compared afterwards.
       for( int i=0; i<referenceCounters.size(); i++ ) {
          jrpc=(JNativeCommonPortReferenceCounter)referenceCounters.elementAt(i);
          if( portName.equals(jrpc.getPortName()) ) {
             jnewrpc=jrpc;
             break;
          }
       }
       if( jnewrpc==null ) {
          jnewrpc=new JNativeCommonPortReferenceCounter(portName,portSettings);
          referenceCounters.addElement(jnewrpc);
       } else {
          // Requesting /dev/ttyS0 with settings different from those already registered throws
          // code 7, and the existing count is left unchanged.
          if( !portSettings.equals(jnewrpc.getPortSettings()) )
             throw new JNativeSharedPortException("Port already opened using different settings",
                   7);
       	  // A new counter already starts at 1, so only a counter that was found is incremented.
       	  jnewrpc.incUsageCount();
       }
       return jnewrpc;
    }

   public synchronized static JNativeSharedPort getInstance() { return jNativeSharedPort; }

   /**
    * Assigned in the static initializer when the class is loaded, so getInstance never returns
    * null.
    */
   private static JNativeSharedPort jNativeSharedPort;
   static {
      jNativeSharedPort=new JNativeSharedPort();
   }

   protected Vector referenceCounters=new Vector();

}
