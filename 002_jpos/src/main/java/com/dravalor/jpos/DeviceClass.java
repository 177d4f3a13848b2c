package com.dravalor.jpos;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;

/**
 * POSPrinter device dependent stuff is managed here
 *
 */
public class DeviceClass implements POSPrinterConst, JposConst {

	protected double jrnDotHeight = 1.0;
	protected double recDotHeight = 1.0;
	protected double slpDotHeight = 1.0;
	protected double jrnDotWidth  = 1.0;
	protected double recDotWidth  = 1.0;
	protected double slpDotWidth  = 1.0;

	protected boolean capSerialPort   =false;
	protected boolean capParallelPort =false;
	protected boolean capUSBPort      =false;
	protected boolean capEthernetPort =false;


	protected boolean capASBStatus       =false;
	protected boolean capNSBStatus       =false;
	protected boolean capEnqStatus       =false;
	protected boolean capEotStatus       =false;
	protected boolean capEscStatus       =false;

	protected boolean capHdwrResetDevice = false;
	protected long hdwrResetDelay = 0;

	protected boolean capMatchFirmware =false;
	protected boolean capMemorySwitchSetting=false;

	protected boolean capDrawerStatus =false;
	
	protected int capCharacterSet              =0;
	protected boolean capCoverSensor           =false;
	protected boolean capJrnPresent            =false;
	protected boolean capRecPresent            =false;
	protected boolean capSlpPresent            =false;
	protected boolean capSlpFullslip           =false;
	protected boolean capJrn2Color             =false;
	protected boolean capRec2Color             =false;
	protected boolean capSlp2Color             =false;
	protected boolean capRecBarCode            =false;
	protected boolean capSlpBarCode            =false;
	protected boolean capRecBitmap             =false;
	protected boolean capSlpBitmap             =false;
	protected boolean capRecRaster				=false; 
	protected boolean capSlpRaster				=false;
	protected boolean capLogoStore				=false;
	protected boolean capJrnBold               =false;
	protected boolean capRecBold               =false;
	protected boolean capSlpBold               =false;
	protected boolean capJrnDhigh              =false;
	protected boolean capRecDhigh              =false;
	protected boolean capSlpDhigh              =false;
	protected boolean capJrnDwide              =false;
	protected boolean capRecDwide              =false;
	protected boolean capSlpDwide              =false;
	protected boolean capJrnDwideDhigh         =false;
	protected boolean capRecDwideDhigh         =false;
	protected boolean capSlpDwideDhigh         =false;
	protected boolean capJrnEmptySensor        =false;
	protected boolean capRecEmptySensor        =false;
	protected boolean capSlpEmptySensor        =false;
	protected boolean capRecLeft90			   =false; 
	protected boolean capSlpLeft90			   =false; 

	protected boolean capJrnNearEndSensor      =false;
	protected boolean capRecNearEndSensor      =false;
	protected boolean capSlpNearEndSensor      =false;
	protected boolean capRecRight90		       =false; 
	protected boolean capSlpRight90		       =false; 
	protected boolean capRecRotate180		   =false; 
	protected boolean capSlpRotate180		   =false; 

	protected boolean capJrnUnderline          =false;
	protected boolean capRecUnderline          =false;
	protected boolean capSlpUnderline          =false;
	
	protected boolean capJrnItalic             =false;
	protected boolean capRecItalic             =false;
	protected boolean capSlpItalic             =false;

	protected boolean capRecPapercut		   =false;
	protected boolean capRecStamp			   =false;

	protected int 		characterSet			='\u0000';		
	protected String	characterSetCP			= "";	
	protected String	characterSetList		="";
	
	protected boolean coverOpen                =false;

	protected int jrnLineChars                  =0;
	protected int recLineChars                  =0;
	protected int slpLineChars                  =0;
	protected boolean jrnLetterQuality          =false;
	protected boolean recLetterQuality          =false;
	protected boolean slpLetterQuality          =false;
	protected String jrnLineCharsList           ="";
	protected String recLineCharsList           ="";
	protected String slpLineCharsList           ="";
	protected int jrnLineHeight                 =0;
	protected int recLineHeight                 =0;
	protected int slpLineHeight                 =0;
	protected int jrnLineSpacing                =0;
	protected int recLineSpacing                =0;
	protected int slpLineSpacing                =0;
	protected int jrnLineWidth                  =0;
	protected int recLineWidth                  =0;
	protected int slpLineWidth                  =0;
	protected int recLineWidthRotate90			=0; 
	protected int slpLineWidthRotate90			=0; 
	protected int recLineCharsRotate90			=0; 
	protected int slpLineCharsRotate90			=0; 
	protected int recDotsToPaperCut				=0; 
	protected int recDotsToTearBar				=0; 
	protected int slpMaxDots					=0; 

	protected String recBarCodeRotationList     ="";
	protected String slpBarCodeRotationList     ="";
	protected boolean capConcurrentJrnRec       =false;
	protected boolean capConcurrentJrnSlp       =false;
	protected boolean capConcurrentRecSlp       =false;

	protected	String		fontTypefaceList	= ""; 
	
	
	protected int mapMode                       = POSPrinterConst.PTR_MM_DOTS;
	protected int rotateSpecial					=1;

	protected int		slpLinesNearEndToEnd		=0;
	
	
	protected boolean drawerOpened                      =false;
	

	public DeviceClass(boolean roll, boolean slip){
	}

	protected void resetState() {
		mapMode = POSPrinterConst.PTR_MM_DOTS;
	}	
	
	protected int getCapCharacterSet() throws JposException {
		return capCharacterSet;		
	}	
	
	protected int getCharacterSet() throws JposException {
		return characterSet;		
	}	
	
	protected void setCharacterSet(int i) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}
	
	protected String getCP() throws JposException {
		return characterSetCP;		
	}
	
	protected String getCharacterSetList() throws JposException {
		return new String(characterSetList);		
	}
	
	protected synchronized int getJrnLineChars() throws JposException {
		return jrnLineChars;		
	}	
	
	protected void setJrnLineChars(int i) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}
	
	protected synchronized int getRecLineChars() throws JposException {
		return recLineChars;		
	}	
	
	protected void setRecLineChars(int i) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}
	
	protected synchronized int getRecLineWidth() throws JposException {
		return recLineWidth;		
	}	
	
	protected synchronized int getSlpLineChars() throws JposException {
		return slpLineChars;		
	}	
	
	protected void setSlpLineChars(int i) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	
	protected String getJrnLineCharsList() throws JposException {
		return new String(jrnLineCharsList);		
	}
	
	protected String getRecLineCharsList() throws JposException {
		return new String(recLineCharsList);		
	}
	
	protected String getSlpLineCharsList() throws JposException {
		return new String(slpLineCharsList);		
	}
	
	protected int getJrnLineHeight() throws JposException {
		return jrnLineHeight;		
	}
	
	protected int getRecLineHeight() throws JposException {
		return recLineHeight;		
	}
	
	protected int getSlpLineHeight() throws JposException {
		return slpLineHeight;		
	}
	
	protected synchronized int getJrnLineSpacing() throws JposException {
		return jrnLineSpacing;		
	}	
	
	protected void setJrnLineSpacing(int i) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);	
	}	
	
	protected synchronized int getRecLineSpacing() throws JposException {
		return recLineSpacing;		
	}
	
	protected void setRecLineSpacing(int i) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);	
	}

	protected synchronized int getSlpLineSpacing() throws JposException {
		return slpLineSpacing;		
	}	
	
	protected void setSlpLineSpacing(int i) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);	
	}

	protected String getRecBarCodeRotationList() throws JposException {
		return new String(recBarCodeRotationList);		
	}
	
	protected String getSlpBarCodeRotationList() throws JposException {
		return new String(slpBarCodeRotationList);		
	}
	
	protected synchronized int getRecLinesToPaperCut() { 
		int lineToCut=0; 
		if(recLineSpacing==0)
			return 0;
		
 		if(recDotsToPaperCut%recLineSpacing!=0)
			lineToCut=(recDotsToPaperCut/recLineSpacing)+1; 
		else
			lineToCut = recDotsToPaperCut/recLineSpacing; 
		
		return lineToCut; 		
	} 

	protected synchronized int getRecLinesToTearBar() { 
		int lineToTear=0; 
		if(recLineSpacing==0)
			return 0;
		
 		if(recDotsToTearBar%recLineSpacing!=0)
			lineToTear=(recDotsToTearBar/recLineSpacing)+1; 
		else
			lineToTear = recDotsToTearBar/recLineSpacing; 
		
		return lineToTear; 		
	} 

	protected synchronized int getRecLinesRotate90() { 
		if(recLineSpacing==0)
			return 0;
		return recLineWidthRotate90/recLineSpacing; 		
	} 

	protected synchronized int getSlpLinesRotate90() { 
		if(slpLineSpacing==0)
			return 0;
		return slpLineWidthRotate90/slpLineSpacing; 		
	} 


}
//vim: expandtab sw=4 ts=4
