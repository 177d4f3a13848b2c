/*
 * Hands every creation call to a new ServiceInstanceFactory, so entries registered under this
 * class get the same printer and cash drawer services and share that factory's static settings and
 * instance table.
 */
package com.dravalor.jpos;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public final class ThermalJposServiceInstanceFactory
	implements JposServiceInstanceFactory
{

	//================================================================================
	// Create Instances..
	//================================================================================
	public JposServiceInstance createInstance(String logicalDeviceName, JposEntry serviceEntry)
		throws JposException
	{
		return new ServiceInstanceFactory().createInstance(logicalDeviceName, serviceEntry);

    }
}
