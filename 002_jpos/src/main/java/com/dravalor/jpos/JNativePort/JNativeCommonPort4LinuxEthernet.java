/*
 * Drives an Ethernet-connected device on Linux through JNI methods backed by a shared library
 * bundled in the jar. The constructor picks the 32- or 64-bit build and writes it to a temp file.
 * It loads that file with System.load and only then calls _openPort, because a native method
 * cannot be bound before its library is loaded. Each public method forwards its arguments
 * unchanged to its native counterpart, so the port state between calls lives in native code. close
 * shuts the native port and deletes the temp copy.
 */
package com.dravalor.jpos.JNativePort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *   Linux Ethernet port controller       
 * 
 */

public class JNativeCommonPort4LinuxEthernet extends JNativeCommonPort implements JNativeCommonPortServiceProvider{
	/**
	 * Result of _openPort for openResult; the constructor either replaces the initial 0 or throws.
	 */
	private long openSuccess = 0x00;
	/**
	 * Set only after System.load succeeds, so every constructed object has a path for close to
	 * use.
	 */
	private String dllPath;
	/**
	 * Copies the bundled native library from the jar to a temp file, loads it, then opens the
	 * port. An exception during extraction fails the construction with NATIVE_LIBRARY_LOAD_FAILURE.
	 */
	public JNativeCommonPort4LinuxEthernet(String portName,String portSettings) throws JNativeSharedPortException{
		super(portName,portSettings);
		InputStream dllInput = null;
		OutputStream dllOutput = null;
				
		try{			
			//Get the property of the linux OS
			String OSMachineBit = System.getProperty("sun.arch.data.model");
			String libraryName;
			
			// A null property throws NullPointerException, which is reported as
			// NATIVE_LIBRARY_LOAD_FAILURE; any value not starting with "32", such as "64", selects
			// the _x64 build.
			if( OSMachineBit.startsWith("32") == true){
				libraryName = "libNativeLinuxEthernet.so";
			}
			else{
				libraryName = "libNativeLinuxEthernet_x64.so";
			}			
			
			String actualFile = "/com/dravalor/jpos/JNativePort/" + libraryName;
		
			// getResource returns null when the library is missing from the package's resource
			// directory, and the resulting NullPointerException becomes the same load failure.
			InputStream input = getClass().getResource(actualFile).openStream();
			// The empty suffix makes the name the library name plus a generated part; each
			// instance gets its own new file, so ports never overwrite each other's copy.
			File tempFile = File.createTempFile(libraryName, "");
			
			OutputStream output = new FileOutputStream(tempFile);
			byte[] buf =new byte[8192];
			int len = 0;
			
			// read returns -1 at end of stream, which ends the loop; only the len bytes actually
			// read are written.
			while( (len = input.read(buf)) > 0){
				output.write(buf, 0, len);
			}
			input.close(); input = null;
			output.close(); output = null;
			
			try{
				if(dllInput != null){
					dllInput.close();
				}
			}
			catch(Exception e){			
			}
			
			try{
				if(dllOutput != null){
					dllOutput.close();
				}
			} 
			catch(Exception e){ 
			}
			
			// Covers ports that are never closed; close deletes the file sooner.
			tempFile.deleteOnExit();
			
			System.load(tempFile.getPath());
			dllPath = tempFile.getPath();	
		}
		catch(Exception ex){	
			throw new JNativeSharedPortException(ex.toString(), JNativeSharedPortException.NATIVE_LIBRARY_LOAD_FAILURE);
		}
		
		// Reached only once the library is extracted and loaded.
		openSuccess = _openPort(portName,portSettings);
		
	}
	
	
	public long openResult()throws JNativeSharedPortException{
		return openSuccess;
	}
	
	public long claim(long arg0,boolean arg1)throws JNativeSharedPortException{
		
		return _claim(arg0,arg1);
		
	}
	
	public void release()throws JNativeSharedPortException{
		_release();
	}
	
	/**
	 * The path is captured before _closePort and the file is deleted only after that returns, so a
	 * throwing _closePort leaves the copy to deleteOnExit; the delete result is ignored.
	 */
	public void close()throws JNativeSharedPortException{
		File dllFile = new File(dllPath);
		_closePort();		  
		System.gc(); // GC
		dllFile.delete(); //File Delete
	}
	
	public int readData(byte[] b2,int i,long arg2)throws JNativeSharedPortException{
		return _readData(b2,i,arg2);
	}
	
	public int writeData(byte[] b2,int i,long arg2)throws JNativeSharedPortException{
		return _writeData(b2,i,arg2);
	}
	
	public int getPrinterStatus(long arg0)throws JNativeSharedPortException{
		return _getPrinterStatus(arg0);
	}
	
	public int getCashDrawerStatus(long arg0)throws JNativeSharedPortException{
		return _getCashDrawerStatus(arg0);
	}
	
	public int OpenDrawer(long arg0,long arg1,long arg2) throws JNativeSharedPortException{
		return _OpenDrawer(arg0,arg1,arg2);
	}
	
	public int WaitForUntilDrawerClose(boolean arg0) throws JNativeSharedPortException{
		return _WaitForUntilDrawerClose(arg0);
	}

	public boolean  WaitForCompletePrinting(long arg0) throws JNativeSharedPortException{
		return _WaitForCompletePrinting(arg0);
	}
	
	
	public  native long _openPort(String portName,String portSettings) throws JNativeSharedPortException;
	public  native long _claim(long arg0,boolean arg1)throws JNativeSharedPortException;
	public  native void _release()throws JNativeSharedPortException;
	public  native void _closePort()throws JNativeSharedPortException;
	public  native int _readData(byte[] b,int size,long arg2)throws JNativeSharedPortException;
	public  native int _writeData(byte[] b,int i,long arg2)throws JNativeSharedPortException;
	public  native int _getPrinterStatus(long arg0)throws JNativeSharedPortException;
	public  native int _getCashDrawerStatus(long arg0)throws JNativeSharedPortException;
	public  native int _OpenDrawer(long arg0,long arg1, long arg2) throws JNativeSharedPortException;
	public  native int _WaitForUntilDrawerClose(boolean arg0) throws  JNativeSharedPortException;
	public  native boolean _WaitForCompletePrinting(long arg0) throws JNativeSharedPortException;
	
}
