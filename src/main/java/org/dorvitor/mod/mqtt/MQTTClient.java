/*
 * Accessor that reads the topic, optional qos, message and optional config arguments, copies the
 * message into a byte array, gets a ClientConnection by sourcing the config resource as that type,
 * and publishes the bytes to the topic.
 */
package org.dorvitor.mod.mqtt;

import java.io.ByteArrayOutputStream;

import org.dorvitor.layer0.meta.impl.SourcedArgumentMetaImpl;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.mod.hds.IHDSDocument;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * MQTTClient - accessor that publishes a message to a topic on an MQTT
 * broker using the connection described by the config resource.
 */

public class MQTTClient extends StandardAccessorImpl
{

	public MQTTClient()
	{
		declareThreadSafe();
		declareArgument(new SourcedArgumentMetaImpl("config", null, null, 
				new Class[] { IHDSDocument.class } )); 
		declareArgument(new SourcedArgumentMetaImpl("message", null, null, 
				new Class[] { IBinaryStreamRepresentation.class } )); 
		declareArgument(new SourcedArgumentMetaImpl("topic", null, null, 
				new Class[] { String.class } )); 
		declareArgument(new SourcedArgumentMetaImpl("qos", null, null, 
				new Class[] { Integer.class } )); 
	}

	 
	@Override
	public void onSource(INKFRequestContext aContext) throws Exception
	{
		String topic = aContext.source("arg:topic", String.class);
		
		// QoS defaults to 1 when the request has no qos argument.
		Integer qos = 1;
		if ( aContext.getThisRequest().argumentExists("qos") )
		{
			qos = aContext.source("arg:qos", Integer.class);
		}
		
		IBinaryStreamRepresentation message = aContext.source("arg:message", 
				IBinaryStreamRepresentation.class);
		// The whole stream is copied into memory because publish takes a byte array; 512 is only
		// the starting capacity and the buffer grows as needed.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
		message.write(baos);
		baos.flush();
		byte[] buffer = baos.toByteArray();
		
		String config;
		if ( aContext.getThisRequest().argumentExists("config") )
		{
			// The argument's value is used as an identifier to source, not as the document itself,
			// so ClientConfigTransreptor can turn the resource it names into a connection.
			config = aContext.getThisRequest().getArgumentValue("config");
		}
		else
		{
			config = "res:/etc/mqttClientConfig.xml";
		}
		
		ClientConnection conn = aContext.source(config, ClientConnection.class);
		conn.publish(topic, qos, buffer); 
	}
}
