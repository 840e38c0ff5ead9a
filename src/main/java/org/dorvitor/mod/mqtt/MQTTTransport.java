/*
 * Transport that subscribes an MQTT client to the topics listed in a configuration and, for each
 * message that arrives, issues an asynchronous request built from a request template in that
 * configuration. postCommission assigns a client id and then reads the config, connecting and
 * subscribing, and preDecommission disconnects. The client, config response and request builder
 * are fields replaced together whenever the config is read again.
 */
package org.dorvitor.mod.mqtt;

import java.util.List;
import java.util.Random;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.dorvitor.layer0.nkf.INKFAsyncRequestListener;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.layer0.urii.ValueSpace;
import org.dorvitor.layer0.util.RequestBuilder;
import org.dorvitor.mod.hds.IHDSDocument;
import org.dorvitor.mod.hds.IHDSReader;
import org.dorvitor.module.standard.endpoint.StandardTransportImpl;
import org.dorvitor.util.Utils;
import org.w3c.dom.Document;

/**
 * MQTTTransport - bind MQTT client to a topic and publish all messages received 
 * into DorviTor. 
 */
public class MQTTTransport extends StandardTransportImpl implements 
	MqttCallback, INKFAsyncRequestListener
{
	/**
	 * Kept so its expiry can be checked: pollTransportConfig reloads only when this is null or
	 * expired.
	 */
	private INKFResponseReadOnly<IHDSDocument> mConfigResponse;
	/**
	 * Set once at commission and reused for each client that pollTransportConfig creates.
	 */
	private String mClientId;
	private MqttAsyncClient mClient;
	private RequestBuilder mRequestBuilder;

	@Override
	protected void postCommission(INKFRequestContext aContext)
			throws Exception
	{
		// Must be set before pollTransportConfig, which uses it to create the client.
		mClientId = getUniqueClientId();
		pollTransportConfig(aContext);
	}

	private void pollTransportConfig(INKFRequestContext aContext) throws Exception
	{
		// has the underlying response listening to the config resource expired?  
		boolean expired = mConfigResponse == null || mConfigResponse.isExpired();
		if (expired)
		{
			disconnectClient(aContext);
			INKFResponseReadOnly<IHDSDocument> configResponse = aContext.sourceForResponse("param:config", IHDSDocument.class);
			mConfigResponse = configResponse;
			IHDSReader config = configResponse.getRepresentation().getReader().getFirstNode("/*");
			IHDSReader r = config.getFirstNodeOrNull("request");
			// The request child of the root is converted to a DOM document and used as a template,
			// and each incoming message builds a fresh request from it.
			Document request = aContext.transrept(r.toDocument(), Document.class);
			mRequestBuilder = new RequestBuilder(request, aContext.getKernelContext().getKernel().getLogger()); 
			String brokerURL = (String)config.getFirstValue("url");
			
			long timeout = 1000L;
	
			try 
			{
				List<IHDSReader> subscriptions = config.getNodes("subscription");
				
				String[] topics = new String[subscriptions.size()];
				int[] qoss = new int[subscriptions.size()];
				
				int i = 0;
				for ( IHDSReader subscription : subscriptions)
				{
					String topic = (String)subscription.getFirstValue("@topic");
					String qosString = (String)subscription.getFirstValueOrNull("@qos");
					// A subscription with no qos attribute is subscribed at QoS 1; one with qos
					// "0" is subscribed at 0.
					int qos = (qosString == null)?1:Integer.parseInt(qosString);

					topics[i]= topic;
					qoss[i] = qos;
					++i;
				}
				MqttAsyncClient client = new MqttAsyncClient(brokerURL, mClientId, new MemoryPersistence() );
				MqttConnectOptions options = new MqttConnectOptions();
				// Registered before subscribing so that messages arriving on the new subscriptions
				// reach messageArrived.
				client.setCallback(this);
				client.connect(options).waitForCompletion(timeout);
				// mClient is assigned only after both the connect and the subscribe, each waited
				// on for up to 1000 ms, have returned, so if either throws, mClient stays null.
				client.subscribe(topics, qoss).waitForCompletion(timeout);
				mClient = client;
			} 	
			catch (Exception e)
			{
				throw e;
			}
		}
	}
	
	/**
	 * Construct a client id from random numbers
	 */
	private static String getUniqueClientId()
	{
		Random rand = new Random(System.nanoTime());
		return String.format("C-%04X-%04X", rand.nextInt(), rand.nextInt());
	}
		
	@Override
	protected void preDecommission(INKFRequestContext aContext) throws Exception
	{
		disconnectClient(aContext);
	}

	
	private void disconnectClient(INKFRequestContext aContext)
	{
		try
		{
			MqttAsyncClient client = mClient;
			// The field is cleared first so the old client is dropped even if disconnect or close
			// throws; such errors are logged, not propagated.
			mClient = null;
			if (client != null)
			{
				client.disconnect();
				client.close();
			}
		}
		catch (Exception e)
		{
			aContext.logRaw(1, Utils.throwableToString(e));
		}
		
	}
	
	/**
	 * MqttCallback.connectionLost
	 */
	@Override
	public void connectionLost(Throwable aCause)
	{
	}

	
	/**
	 * MqttCallback.deliveryComplete
	 */
	@Override
	public void deliveryComplete(IMqttDeliveryToken aToken)
	{
	}

	
	/**
	 * MqttCallback.messageArrived
	 */
	@Override
	public void messageArrived(String aTopic, MqttMessage aMessage) throws Exception
	{
		// Runs on the MQTT client's thread. Each message becomes a DorviTor request built from
		// the configured template.
		INKFRequestContext context = getTransportContext();
		try
		{
			// pass the topic name as argument to the configured request
			RequestBuilder.Arguments arguments = new RequestBuilder.Arguments();
			arguments.addArgument("arg:topic", aTopic);
			// The template can refer to arg:topic to receive the topic name.
			INKFRequest req = mRequestBuilder.buildRequest(context, arguments, getClass().getClassLoader());

			// create scope holding the message payload and topic
			ValueSpace space = new ValueSpace(2);
			space.put("mqttRequest:/message", new ByteArrayRepresentation(aMessage.getPayload()), null);
			space.put("mqttRequest:/topic", aTopic, null);
			// Commissioned with the kernel, then injected as a durable request scope so the
			// request can resolve mqttRequest:/message and mqttRequest:/topic.
			space.onCommissionSpace(getKernel());
			req.injectDurableRequestScope(space);
			
			// issue async request
			context.issueAsyncRequest(req).setListener(this);
		}
		catch (Exception e)
		{
			// Errors building or issuing the request are logged at level 1 rather than thrown back
			// to the MQTT client's thread.
			context.logRaw(1, Utils.throwableToString(e));
		}
	}
	
	@Override
	public void receiveResponse(INKFResponseReadOnly aResponse, INKFRequestContext aContext) throws Exception
	{
	}
	
	@Override
	public void receiveException(NKFException aException, INKFRequest aRequest, INKFRequestContext aContext) throws Exception
	{
		// Failures of the async requests are logged here, while receiveResponse ignores successful
		// responses.
		getTransportContext().logRaw(1, Utils.throwableToString(aException));
	}

}
