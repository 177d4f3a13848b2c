/*
 * Starts one StandInPrinter when the class is first initialized, writes a temporary jpos.xml whose
 * POSPrinter, DotPrinter and CashDrawer entries all use that printer's local socket as their port,
 * and names the file in the jpos.config.populatorFile system property. Only this initializer sets
 * the property, so a test has to touch PRINTER or receivedCount before the JavaPOS loader looks
 * for it.
 */
package com.dravalor.jpos;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import standin.StandInPrinter;

/**
 * One stand-in printer for the whole test run, and a jpos.xml that points the JavaPOS loader's
 * "POSPrinter", "DotPrinter" and "CashDrawer" entries at it.
 */
final class PrinterFixture {
	static final StandInPrinter PRINTER;

	static {
		try {
			PRINTER = StandInPrinter.start(0);
			File xml = File.createTempFile("jpos", ".xml");
			xml.deleteOnExit();
			String port = "SOCKET:127.0.0.1:" + PRINTER.getPort();
			try (FileWriter w = new FileWriter(xml)) {
				w.write("<?xml version=\"1.0\"?>\n<JposEntries>\n"
						+ entry("POSPrinter", "POSPrinter", "Thermal", port, "")
						+ entry("DotPrinter", "POSPrinter", "Dot", port, "")
						+ entry("CashDrawer", "CashDrawer", "Thermal", port,
								"<prop name=\"PinNo\" type=\"Long\" value=\"2\"/>"
								+ "<prop name=\"PulseOnTime\" type=\"Long\" value=\"100\"/>"
								+ "<prop name=\"PulseOffTime\" type=\"Long\" value=\"100\"/>")
						+ "</JposEntries>\n");
			}
			System.setProperty("jpos.config.populatorFile", xml.getPath());
		} catch (IOException e) {
			// Failing class initialization here means no test runs against a half-written
			// configuration.
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Values are joined without XML escaping, so no argument may hold quotes, ampersands or angle
	 * brackets; more is inserted as raw XML just before the closing tag.
	 */
	private static String entry(String name, String category, String deviceClass, String port, String more) {
		return "<JposEntry logicalName=\"" + name + "\">"
				+ "<creation factoryClass=\"com.dravalor.jpos.ServiceInstanceFactory\" serviceClass=\"com.dravalor.jpos."
				+ category + "Service\"/>"
				+ "<vendor name=\"DRAVALOR\" url=\"\"/><jpos category=\"" + category + "\" version=\"1.8\"/>"
				+ "<product description=\"" + name + "\" name=\"" + name + "\" url=\"\"/>"
				+ "<prop name=\"deviceClassName\" type=\"String\" value=\"" + deviceClass + "\"/>"
				+ "<prop name=\"portName\" type=\"String\" value=\"" + port + "\"/>"
				+ "<prop name=\"portSettings\" type=\"String\" value=\"\"/>"
				+ "<prop name=\"statusTimeDelay\" type=\"Long\" value=\"100\"/>" + more + "</JposEntry>\n";
	}

	static int receivedCount() {
		return PRINTER.getReceived().length;
	}

	private PrinterFixture() {
	}
}
