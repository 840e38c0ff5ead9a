/*
 * Turns a configuration document into a ClientConnection representation, so sourcing a config
 * resource as ClientConnection yields a connection object built from that document.
 */
package org.dorvitor.mod.mqtt;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.mod.hds.IHDSDocument;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;

/**
 * ClientConfigTransreptor - create an instance of a ClientConnection from 
 * a given configuration
 */
public class ClientConfigTransreptor extends StandardTransreptorImpl  
{
	public ClientConfigTransreptor()
	{
		declareThreadSafe();
		declareToRepresentation(ClientConnection.class);
	}

	
	@Override
	public void onTransrept(INKFRequestContext aContext) throws Exception
	{
		IHDSDocument config = aContext.sourcePrimary(IHDSDocument.class);
		// Each transreption builds a new connection object, which only connects to the broker on
		// its first publish.
		ClientConnection conn = new ClientConnection(config);
		aContext.createResponseFrom(conn);
	}

}
