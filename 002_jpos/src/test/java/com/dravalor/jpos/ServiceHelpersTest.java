/*
 * Calls two service helpers directly: the error description of a POSPrinterException against a
 * BaseResources string, and ServiceInstanceFactory's answer to an entry whose category it does not
 * serve.
 */
package com.dravalor.jpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.simple.SimpleEntry;

import org.junit.Test;

/** The service's helpers that no control call reaches on its own. */
public class ServiceHelpersTest {
	@Test
	public void baseErrorCodesHaveDescriptions() {
		assertEquals(new BaseResources().getString("NotOpen"), new POSPrinterException(13).getErrorDescription());
	}

	@Test
	public void unknownDeviceCategoryIsNoService() {
		// The service class is a real one, so the expected JPOS_E_NOSERVICE comes from the Scale
		// category; fail() is reached only if no JposException is thrown.
		SimpleEntry entry = new SimpleEntry("Scale", null);
		entry.addProperty("serviceClass", "com.dravalor.jpos.POSPrinterService");
		entry.addProperty("deviceCategory", "Scale");
		entry.addProperty("statusTimeDelay", Long.valueOf(100));
		try {
			new ServiceInstanceFactory().createInstance("Scale", entry);
			fail();
		} catch (JposException e) {
			assertEquals(JposConst.JPOS_E_NOSERVICE, e.getErrorCode());
		}
	}
}
