/*
 * Holds an MQTT client for the broker URL named in a configuration document and publishes messages
 * through it. The first publish creates and connects the client, and later publishes reuse it,
 * reconnecting it if it is no longer connected.
 */
package org.dorvitor.mod.mqtt;

import java.util.Random;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.dorvitor.mod.hds.IHDSDocument;
import org.dorvitor.mod.hds.IHDSReader;

public class ClientConnection
{
	private MqttAsyncClient mClient;
	private IHDSReader mConfig;
	
	public ClientConnection(IHDSDocument aConfig)
	{
		// Keeps the document's root element, from which getClient reads the url child.
		mConfig = aConfig.getReader().getFirstNode("/*");
	}
	
	private MqttAsyncClient getClient() throws Exception
	{
		MqttAsyncClient client = mClient;
		if (client != null)
		{
			if (!client.isConnected())
			{
				client.reconnect();
			}
		}
		else
		{
			String url = (String)mConfig.getFirstValue("url");
			long timeout = 1000L;
			String clientId = getUniqueClientId();
			client = new MqttAsyncClient(url, clientId, new MemoryPersistence());
			MqttConnectOptions options = new MqttConnectOptions();
			// The connect waits up to 1000 ms, and the client is stored only after that call
			// returns, so if it throws, mClient stays null and the next publish builds a new
			// client.
			client.connect(options).waitForCompletion(timeout);
			mClient = client;
		}
		return client;
	}
	
	private static String getUniqueClientId()
	{
		Random rand = new Random(System.nanoTime());
		return String.format("C-%04X-%04X", rand.nextInt(), rand.nextInt());
	}
	
	public void publish(String aTopic, int aQOS, byte[] aMessage) throws Exception
	{
		MqttAsyncClient client = getClient();
		// Sends with the retained flag false, so the broker does not keep the payload for later
		// subscribers.
		client.publish(aTopic, aMessage, aQOS, false);
	}
	

}
