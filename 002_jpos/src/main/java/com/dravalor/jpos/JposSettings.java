/*
 * Holds the per-instance settings and runtime state that a POS service shares across its code.
 * This covers port and device description strings, open, claimed and enabled flags for the CDS and
 * PRT sides, drawer pin and pulse timings, an output ID counter, error fields and printer escape
 * byte sequences. Most values are plain fields behind setters that assign without checks. Only the
 * output ID, error code, error level, error string and drawer status accessors are synchronized.
 * Many fields are also public, so callers can read and write them directly, outside any accessor.
 */
package com.dravalor.jpos;

import jpos.JposConst;
import jpos.JposException;

public class JposSettings implements JposConst {

    protected String getDeviceCatagory() {
        return this.deviceCatagory;
    }

    /**
     * Setters that declare JposException assign the argument as given and never throw in their own
     * body; a null is stored like any other value.
     */
    protected void setDeviceCatagory(String device) throws JposException {
        deviceCatagory = device;
    }

    protected String getDeviceClassName() {
        return this.deviceClassName;
    }

    protected void setDeviceClassName(String _deviceClassName) throws JposException {
        deviceClassName = _deviceClassName;
    }

    protected String getPortName() {
        return this.portName;
    }

    protected void setPortName(String _portName) throws JposException {
        portName = _portName;
    }

    protected String getPortSettings() {
        return this.portSettings;
    }

    protected void setPortSettings(String _portSettings) throws JposException {
        portSettings = _portSettings;
    }

    protected long getStatusTimeDelay() {
        return this.statusTimeDelay;
    }

    protected void setStatusTimeDelay(long _statusTimeDelay) throws JposException {
        statusTimeDelay = _statusTimeDelay;
    }
    protected String getLogicalDeviceName() {
        return this.logicalDeviceName;
    }

    protected void setLogicalDeviceName(String _logicalDeviceName) {
        logicalDeviceName = _logicalDeviceName;
    }
    protected String getPhysicalDeviceDescription() {
        return this.physicalDeviceDescription;
    }

    /**
     * Pairs with getPhysicalDeviceDescription: the setter and the getter use different names for
     * the same physicalDeviceDescription field.
     */
    protected void setProductDescription(String device) {
        physicalDeviceDescription = device;
    }

    protected String getPhysicalDeviceName() {
        return this.physicalDeviceName;
    }

    /**
     * Stores into physicalDeviceName, which getPhysicalDeviceName returns.
     */
    protected void setProductName(String device) {
        physicalDeviceName = device;
    }
    protected boolean getCDSOpened() {
        return this.cdropened;
    }

    /**
     * These flags are public fields, so a direct assignment elsewhere has the same effect as this
     * setter; no lock is taken either way.
     */
    protected void setCDSOpened(boolean opened) {
    	cdropened = opened;
    }

    protected boolean getPRTOpened() {
        return this.prtopened;
    }

    protected void setPRTOpened(boolean opened) {
    	prtopened = opened;
    }
    protected boolean getCDSClaimed() {
        return this.cdrclaimed;
    }

    protected void setCDSClaimed(boolean claimed) {
    	cdrclaimed = claimed;
    }
    protected boolean getPRTClaimed() {
        return this.prtclaimed;
    }

    protected void setPRTClaimed(boolean claimed) {
    	prtclaimed = claimed;
    }
    protected boolean getCDSEnabled() {
        return this.cdrenabled;
    }

    protected void setCDSEnabled(boolean enabled) {
    	cdrenabled = enabled;
    }
    protected boolean getPRTEnabled() {
        return this.prtenabled;
    }

    protected void setPRTEnabled(boolean enabled) {
    	prtenabled = enabled;
    }
    protected long getPinNo() {
        return this.PinNo;
    }
    protected void setPinNo(long pin) {
    	PinNo = pin;
    }
    protected long getPulseOnTime() {
        return this.PulseOnTime;
    }
    protected void setPulseOnTime(long pulseontime) {
    	PulseOnTime = pulseontime;
    }
    protected long getPulseOffTime() {
        return this.PulseOffTime;
    }
    protected void setPulseOffTime(long pulseofftime) {
    	PulseOffTime = pulseofftime;
    }

    /**
     * The output ID accessors lock the instance so that a read, reset or increment from different
     * threads cannot interleave. A getOutputID following incrementOutputID takes the lock twice,
     * however, so another thread can increment between the two calls.
     */
    protected synchronized int getOutputID() {
        return outputID;
    }

    protected synchronized void ResetOutputID() {
        outputID = 0;
    }

    protected synchronized void incrementOutputID() {
        // Counts up from 0 after construction or ResetOutputID; past Integer.MAX_VALUE the int
        // wraps to a negative value.
        outputID++;
    }

    protected synchronized int getErrorCode() {
        return errorCode;
    }

    protected synchronized void setErrorCode(int code) {
        errorCode = code;
    }

    protected synchronized int getErrorLevel() {
        return errorLevel;
    }

    protected synchronized String getErrorString() {
        return errorString;
    }
    /**
     * DrawerStatus is public, so direct reads and writes of the field skip the lock these
     * accessors take.
     */
    protected synchronized void setDrawerStatus(int value) {
        DrawerStatus = value;
    }
    protected synchronized int getDrawerStatus() {
        return DrawerStatus;
    }
    /**
     * Only doWaitForFitStation is given a value here. Every other field keeps Java's default of
     * null, zero or false unless it has an initializer below or a caller assigns it.
     */
    public JposSettings() {
    	doWaitForFitStation = true;
    }

    private String logicalDeviceName;
    private String physicalDeviceDescription;
    private String physicalDeviceName;
    private String deviceCatagory;
    private String deviceClassName;
    private String portName;
    private String portSettings;
    private long statusTimeDelay;
    private long timeout;
    private long statusTimeout;
    private long  errorResponseTimeout;
    private long PinNo;
    private long PulseOnTime;
    private long PulseOffTime;
    public String SetBitmapStr1;
    public String SetBitmapStr2;
    public String EscCommandStr;
    public String NormalTimesStr;
    public String DoubleWidthStr;
    public String DoubleHeightStr;
    public String QuadTimesStr;
    /**
     * These byte arrays are public and mutable, and each JposSettings holds its own arrays.
     * Changing an element alters that sequence for every later user of this instance.
     */
    public byte[] m_DownImage1 = {0x1B, 0x7C, 0x31, 0x42};	// Download Image1 ESC Code
    public byte[] m_DownImage2 = {0x1B, 0x7C, 0x32, 0x42};	// Download Image2 ESC Code
    public byte[] m_ESCCMD = {0x1B, 0x7C};	// ESC Command ESC |
    public byte[] m_NormalTimes = {0x1B, 0x7C, 0x31, 0x43};	// Normal Times
    public byte[] m_DoubleWidth = {0x1B, 0x7C, 0x32, 0x43};	// Double Width
    public byte[] m_DoubleHeight = {0x1B, 0x7C, 0x33, 0x43};	// Double Height
    public byte[] m_QuadTimes = {0x1B, 0x7C, 0x34, 0x43};	// Quad Times
    public String Code128A;
    public String Code128B;
    public String Code128C;
    public byte[] m_Code128A = {0x7B, 0x41};	// Code128 A
    public byte[] m_Code128B = {0x7B, 0x53};	// Code128 B
    public byte[] m_Code128C = {0x7B, 0x43};	// Code128 C
    public byte[] SetBitmapData = {0x1D, 0x2F, 0x30, 0x1B, 0x61, 0x30};	// Set Bitmap
    public byte[] SetBitmapDataWidthDouble = {0x1D, 0x2F, 0x31, 0x1B, 0x61, 0x30};	// Set Bitmap
    public byte[] SetBitmapDataHeightDouble = {0x1D, 0x2F, 0x32, 0x1B, 0x61, 0x30};	// Set Bitmap
    public byte[] SetBitmapDataQuad = {0x1D, 0x2F, 0x33, 0x1B, 0x61, 0x30};	// Set Bitmap
    public byte[] LeftAlign = {0x1B, 0x61, 0x30};
    public byte[] CenterAlign = {0x1B, 0x61, 0x31};
    public byte[] RightAlign = {0x1B, 0x61, 0x32};
    /**
     * This class leaves the bitmap arrays and buffers null, so they must be allocated before use.
     */
    public int[] m_BitmapDataSize; 
    public byte[] m_BitmapData1 ;
    public byte[] m_BitmapData2 ;
    public String m_BitmapFilename1 ;
    public String m_BitmapFilename2 ;
    public int[] m_BitmapStation;
    public int[] m_BitmapWidth;
    public int[] m_BitmapAlignment;
    public boolean[] m_BitmapQuality;
    public int[] m_BitmapCtrl;
    public boolean prtopened ;
    public boolean cdropened ;
    public boolean prtclaimed;
    public boolean cdrclaimed;
    public boolean prtenabled;
    public boolean cdrenabled;
    /**
     * outputID, errorCode, errorLevel and errorString are private and reached only through
     * synchronized methods.
     */
    private int outputID;
	private int errorCode;
	private int errorLevel;
	private String errorString;
    public int SequenceIndex;
	public boolean OpenDrawer;
	public int PrinterStatus ;
	public int PortUsageCount;
    public boolean scaleFlag;
    public int DrawerStatus;
    private boolean doWaitForFitStation;
}
