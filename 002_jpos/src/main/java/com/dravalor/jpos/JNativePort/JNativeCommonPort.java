/*
 * Stores the port name and settings string that the platform port classes pass up through their
 * constructors before they load their native libraries.
 */
package com.dravalor.jpos.JNativePort;

/**
 *   
 *   CommonPort Object
 *
 */

public abstract class JNativeCommonPort implements JNativeCommonPortServiceProvider{
	protected String portName;
	protected String portSettings;
	
	
	public JNativeCommonPort(String portName,String portSettings) throws JNativeSharedPortException{
		this.portName = portName;
		this.portSettings = portSettings;
	}
	
	protected static String installNativeLibrary(String libPath){
		return "OK";
	}
}
