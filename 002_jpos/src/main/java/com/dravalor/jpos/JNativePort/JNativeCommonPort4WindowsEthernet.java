/*
 * Drives an Ethernet-connected device through JNI methods, first trying to link the
 * NativeWindowsEthernet library from the JVM's library path. If that link fails, it copies the
 * library bundled in the jar into a directory chosen from os.name. On Windows it adds a drive
 * letter, then loads the copy by path. _openPort runs only after one of the two loads succeeds,
 * and its result is kept for openResult. Every other public method forwards unchanged to its
 * native counterpart. close only closes the native port and leaves any copied library on disk.
 */
package com.dravalor.jpos.JNativePort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *   CommonPort Object
 *
 */
public class JNativeCommonPort4WindowsEthernet extends JNativeCommonPort implements JNativeCommonPortServiceProvider{
	/**
	 * Set from _openPort before the constructor returns normally; openResult reports it.
	 */
	private long openSuccess = 0x00;

	public JNativeCommonPort4WindowsEthernet(String portName,String portSettings) throws JNativeSharedPortException{
		super(portName,portSettings);

		InputStream dllInput = null;
		OutputStream dllOutput = null;
		// loadLibrary maps this base name to the platform's file name and searches
		// java.library.path; the copy path maps the same name with mapLibraryName.
		String libname = "NativeWindowsEthernet";
		try {
			System.loadLibrary(libname);
		}  catch (UnsatisfiedLinkError e1) {
			try{
				//Get the property of the OS 
				String OSName = System.getProperty("os.name");
				String OScurrentPath = System.getProperty("user.home");
				String libExePath = null;
				
				// os.name is compared exactly and case-sensitively; only the listed values choose
				// a directory, and any other Windows name gets /windows/system32/.
				if(OSName.equals("Mac OS X")==true){
					// On macOS the copy goes to Library/Java/Extensions under the user's home,
					// created with any missing parents first.
					libExePath = OScurrentPath +"/Library/Java/Extensions/";
					File newDir = new File(libExePath);					
					newDir.mkdirs();
				}
				else if(OSName.equals("Windows XP")==true){
					libExePath = "/windows/system32/";    				
				}
				else if(OSName.equals("Windows 2000")==true){
					libExePath = "/winnt/system32/"; 
				}
				else if(OSName.equals("Windows NT")==true){
					libExePath = "/winnt/system32/"; 
				}
				else if(OSName.equals("Windows Me")==true){
					libExePath ="/windows/system/";  	
				}
				else if(OSName.equals("Windows 98")==true){
					libExePath = "/windows/system/";	
				}
				else if(OSName.startsWith("Windows")==true){
					libExePath = "/windows/system32/";
				}
				else if(OSName.equals("Linux")==true){ 
					// On Linux the copy goes to a hidden directory under user.home, created if
					// absent.
					libExePath = OScurrentPath+"/.starjavapos/";
					File newDir = new File(libExePath);
					newDir.mkdirs();					
				}

				// Example: on Windows this yields NativeWindowsEthernet.dll, so Windows XP ends
				// with /windows/system32/NativeWindowsEthernet.dll; on Linux it yields
				// libNativeWindowsEthernet.so.
				libname =System.mapLibraryName(libname);	         
				libExePath += libname;

			    
				try{
					if(dllInput != null){
						dllInput.close();
					}
				}
				catch(Exception e){			
				}

				String destFileName =libExePath;//write the dll! Path		
				try{
					if(dllOutput != null){
						dllOutput.close();
					}
				} 
				catch(Exception e){ 
				}

				// The resource is looked up by the mapped file name, so the jar must hold the
				// library under that exact name for the running platform; otherwise getResource
				// returns null and the copy fails.
				String actualFile = "/com/dravalor/jpos/JNativePort/" + libname;
				dllInput = getClass().getResource(actualFile).openStream();				
				byte[] buf = new byte[65536];	  
				// FileOutputStream replaces any existing file at this path, overwriting an older
				// copy; if the directory is not writable, the exception is wrapped as
				// NATIVE_LIBRARY_LOAD_FAILURE.
				dllOutput = new FileOutputStream(destFileName);
				int len = 0;
			
				while( (len = dllInput.read(buf)) > 0){				
					dllOutput.write(buf,0,len);
				}				
				dllInput.close(); dllInput = null;				
				dllOutput.close(); dllOutput = null;

				try{
					if(dllInput != null){
						dllInput.close();
					}
				} 
				catch(Exception e){
					System.out.println("input error"); 
				}

				try{
					if(dllOutput != null){
						dllOutput.close();
					}
				}
				catch(Exception e){ 
					System.out.println("output error");
				}

				String driveLetter = "";
				
				
				
				// The Windows paths above carry no drive. c: is chosen when C:/Winnt (2000, NT) or
				// C:/Windows (other Windows) exists, otherwise d:. Other systems get none, their paths
				// being absolute already. Example: "c:" + "/windows/system32/NativeWindowsEthernet.dll".
				if( OSName.equals("Windows 2000")== true ){
					if(new File("C:/Winnt").exists()==false){
						driveLetter="d:";
					}
					else{
						driveLetter="c:";
					}
				}
				else if(OSName.equals("Windows NT")==true){ 
					if(new File("C:/Winnt").exists()==false){
						driveLetter="d:";
					}
					else{
						driveLetter="c:";
					}
				}
				else if(OSName.startsWith("Windows")==true){
					if(new File("C:/Windows").exists()==false){
						driveLetter="d:";
					}
					else{
						driveLetter="c:";
					}
				}                    
				
				// For macOS and Linux driveLetter stays empty, so the home-based absolute path is
				// loaded unchanged.
				System.load(driveLetter+libExePath);
				
			}
			catch(Exception ex){
				// A failure partway through the copy leaves dllInput or dllOutput open, so both
				// are closed here, ignoring close errors, before the cause is wrapped.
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
				throw new JNativeSharedPortException(ex.toString(), JNativeSharedPortException.NATIVE_LIBRARY_LOAD_FAILURE);
			}
		}
		catch(SecurityException e2){
			// Only a SecurityException from loadLibrary reaches this handler, because the inner
			// catch wraps those raised during the copy; it is rethrown unchanged.
			throw e2; 
		}

		// An UnsatisfiedLinkError from System.load is an Error, not an Exception, so it leaves the
		// constructor instead of being swallowed. Other extraction exceptions fail the construction
		// with NATIVE_LIBRARY_LOAD_FAILURE.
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
	 * Unlike the Linux classes, no library file is deleted here; a copy in a system or home
	 * directory remains for later runs.
	 */
	public void close()throws JNativeSharedPortException{
		_closePort();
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
	public boolean WaitForCompletePrinting(long arg0) throws JNativeSharedPortException{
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
