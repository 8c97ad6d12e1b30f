/*
 * Stand-in for the Android glue of the Cling UPnP library, which no registry serves: the binder
 * that AndroidUpnpServiceImpl hands out, over a jUPnP service.
 */
package org.teleal.cling.android;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;

public interface AndroidUpnpService {

	Registry getRegistry();

	ControlPoint getControlPoint();
}
