/*
 * Loads the serial-port native library and passes each port operation through to it. The
 * constructor tries System.loadLibrary first. On UnsatisfiedLinkError it copies the library
 * packaged as a class-path resource into a directory chosen from os.name and loads that copy by
 * path. It then opens the port with _openPort and stores the result. Each later public method
 * except openResult is a direct call to the matching native method, so every such call relies on
 * the library loaded during construction.
 */
package com.dravalor.jpos.JNativePort;

import java.io.File;

public class JNativeCommonPort4WindowsSerial extends JNativeCommonPort implements JNativeCommonPortServiceProvider {
    /**
     * Set once from _openPort in the constructor and read back by openResult. The reference
     * counter's checkOut accepts only the value 0 as a successful open.
     */
    private long openSuccess = 0;

    /**
     * The same portName and portSettings reach the superclass and _openPort. If extraction fails,
     * the constructor throws NATIVE_LIBRARY_LOAD_FAILURE and never calls _openPort.
     */
    public JNativeCommonPort4WindowsSerial(String portName, String portSettings) throws JNativeSharedPortException {
        super(portName, portSettings);
        // Kept in the constructor's scope so that the failure handler can close any stream left
        // open by an exception during the copy.
        java.io.InputStream input = null;
        java.io.OutputStream output = null;
        String native_lib = "NativeWindowsSerial";
        try {
            // Looks the library up on java.library.path under the platform form of the name; a
            // failure there is the only way into the copy-and-load path below.
            System.loadLibrary(native_lib);
        } catch ( UnsatisfiedLinkError e ) {
            // library not on the path: extract the bundled copy and load it from there
            try {
                // The same os.name value selects the target directory here and the drive prefix
                // just before System.load.
                String os_name = System.getProperty("os.name");
                String user_home = System.getProperty("user.home");

                // Stays null for an os.name matched by no branch, and copy_to then starts with the
                // text null.
                String native_lib_path = null;
                // The target directory depends on the exact os.name string; any other Windows name
                // gets /windows/system32/. The Mac OS X and Linux directories sit under the user's
                // home and are created if absent.
                if ( os_name.equals("Mac OS X") ) {
                    native_lib_path =  user_home+"/Library/Java/Extensions/";
                    File f = new File(native_lib_path);
                    f.mkdirs();
                } else if ( os_name.equals("Windows XP") ) {
                    native_lib_path =  "/windows/system32/";
                } else if ( os_name.equals("Windows 2000") ) {
                    native_lib_path =  "/winnt/system32/";
                } else if ( os_name.equals("Windows NT") ) {
                    native_lib_path =  "/winnt/system32/";
                } else if ( os_name.equals("Windows Me") ) {
                    native_lib_path =  "/windows/system/";
                } else if ( os_name.equals("Windows 98") ) {
                    native_lib_path =  "/windows/system/";
                } else if ( os_name.startsWith("Windows") ) {
                    native_lib_path =  "/windows/system32/";
                } else if ( os_name.equals("Linux") ) {
                    native_lib_path =  user_home+"/.starjavapos/";
                    File f = new File(native_lib_path);
                    f.mkdirs();
                }
                // Gives the platform file name, for example NativeWindowsSerial.dll on Windows or
                // libNativeWindowsSerial.so on Linux. It names both the bundled resource and the
                // copied file.
                String mapLibName = System.mapLibraryName(native_lib);
                String copy_to = native_lib_path+mapLibName;
                try {
                    if ( input != null ) input.close();
                    input = null;
                } catch (Exception ee) {
                }

                try {
                    if ( output != null ) output.close();
                    output = null;
                } catch (Exception ee) {
                }
                // An absolute resource path, so the library has to be packaged in this class's
                // package directory on the class path.
                String resource_name = "/com/dravalor/jpos/JNativePort/"+mapLibName;
                // If the resource is absent, getResource returns null. The resulting
                // NullPointerException is rethrown by the outer catch as
                // NATIVE_LIBRARY_LOAD_FAILURE.
                input = getClass().getResource(resource_name).openStream();
                int    count;
                // Streams the resource through a 64 KiB buffer until read returns -1, writing
                // exactly the number of bytes each read delivered.
                byte []buffer = new byte[65536];
                // Opening creates or truncates the destination file. A directory that cannot be
                // written throws FileNotFoundException, which the outer catch converts.
                output = new java.io.FileOutputStream(copy_to);
                while ( (count = input.read(buffer)) > 0 )
                    output.write(buffer, 0, count);
                // Closing and clearing both streams before System.load ensures the copy is
                // complete on disk and leaves the failure handler nothing to close.
                input.close();
                input = null;
                output.close();
                output = null;
                try {
                    if ( input != null ) input.close();
                } catch (Exception ee) {
                    System.out.println("input error");
                }
                try {
                    if ( output != null ) output.close();
                } catch (Exception ee) {
                    System.out.println("output error");
                }

                String sysDrive = "";

                // Drive prefix for the load path: c: when the system folder exists on C:,
                // otherwise d:; none on other systems, whose paths are absolute already. Example:
                // c: + /windows/system32/NativeWindowsSerial.dll.
                if (os_name.equals("Windows 2000")) {
                    File sysfile = new File("C:/Winnt");
                    if (!sysfile.exists()) sysDrive = "d:" ; else sysDrive = "c:";
                } else if (os_name.equals("Windows NT")) {
                    File sysfile = new File("C:/Winnt");
                    if (!sysfile.exists()) sysDrive = "d:" ; else sysDrive = "c:";
                } else if (os_name.startsWith("Windows")) {
                    File sysfile = new File("C:/Windows");
                    if (!sysfile.exists()) sysDrive = "d:" ; else sysDrive = "c:";
                }

                // UnsatisfiedLinkError from this call is an Error, not an Exception, so it is not
                // wrapped by the catch below and propagates from the constructor as is.
                System.load(sysDrive+copy_to);
            } catch (Exception ee) {
                try {
                    if ( input != null ) input.close();
                } catch (Exception ex) {
                }
                try {
                    if ( output != null ) output.close();
                } catch (Exception ex) {
                }
                throw new JNativeSharedPortException(ee.toString(), JNativeSharedPortException.NATIVE_LIBRARY_LOAD_FAILURE);
            }
        } catch ( SecurityException ee ) {
            throw ee;
        }
        // Runs only once a library is loaded. The value is kept without inspection for openResult
        // to report.
        openSuccess = _openPort(portName, portSettings);
    }

    /**
     * Returns the value saved in the constructor; no native call is made.
     */
    public long openResult() throws JNativeSharedPortException {
        return openSuccess;
    }

    /**
     * Timeout and blocking flag pass straight to the native claim, and its result is returned
     * unchanged.
     */
    public long claim(long nTimeOut, boolean bBlocking) throws JNativeSharedPortException {
        return _claim(nTimeOut, bBlocking);
    }

    public void release() throws JNativeSharedPortException {
         _release();
    }

    public void close() throws JNativeSharedPortException {
         _closePort();
    }

    /**
     * No check is made that nBufferSize fits pBuffer, so the caller must keep it within the array
     * length.
     */
    public int readData(byte[] pBuffer,
                        int nBufferSize,
                        long nTimeOut)
             throws JNativeSharedPortException {
         return _readData(pBuffer, nBufferSize, nTimeOut);
    }

    /**
     * Buffer and size reach the native write unchecked; the int returned is the native result.
     */
    public int writeData(byte[] pBuffer,
                         int nBufferSize,
                         long nTimeOut)
             throws JNativeSharedPortException {
         return _writeData(pBuffer, nBufferSize, nTimeOut);
    }

   /**
    * The status and drawer methods below likewise forward their arguments untouched and return
    * whatever the native side reports.
    */
   public int getPrinterStatus(long nTimeOut) throws JNativeSharedPortException {
      return _getPrinterStatus(nTimeOut);
   }

   public int getCashDrawerStatus(long nTimeOut) throws JNativeSharedPortException {
      return _getCashDrawerStatus(nTimeOut);
   }

   public int OpenDrawer(long pinNo, long pulseOnTime, long pulseOffTime) throws JNativeSharedPortException {
      return _OpenDrawer(pinNo, pulseOnTime, pulseOffTime);
   }

   public int WaitForUntilDrawerClose(boolean waitForDrawerClose) throws JNativeSharedPortException {
      return _WaitForUntilDrawerClose(waitForDrawerClose);
   }

   public boolean WaitForCompletePrinting(long nTimeout) throws JNativeSharedPortException {
      return _WaitForCompletePrinting(nTimeout);
   }

   /**
    * Resolved by JNI against the library loaded in the constructor. If that library lacks a
    * symbol, the failure appears only at the first call of that method.
    */
   public native long _openPort(String portName, String portSettings)
            throws JNativeSharedPortException;

    public native long _claim(long nTimeOut, boolean bBlocking)
            throws JNativeSharedPortException;

    public native void _release()
            throws JNativeSharedPortException;

    public native void _closePort()
            throws JNativeSharedPortException;

    public native int _readData(byte[] pBuffer, int nBufferSize, long nTimeOut)
            throws JNativeSharedPortException;

    public native int _writeData(byte[] pBuffer, int nBufferSize, long nTimeOut)
            throws JNativeSharedPortException;

   public native int _getPrinterStatus(long nTimeOut) throws JNativeSharedPortException;

   public native int _getCashDrawerStatus(long nTimeOut) throws JNativeSharedPortException;

   public native int _OpenDrawer(long pinNo, long pulseOnTime, long pulseOffTime) throws JNativeSharedPortException;

   public native int _WaitForUntilDrawerClose(boolean waitForDrawerClose) throws JNativeSharedPortException;

   public native boolean _WaitForCompletePrinting(long nTimeout) throws JNativeSharedPortException;

}
