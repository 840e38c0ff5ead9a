/*
 * Runs the MQTT module in its own kernel against an embedded Moquette broker. start picks a free
 * port, starts the broker there, copies the module's transport config and module.xml into a temp
 * folder with the broker URL and config reference rewritten, then boots a kernel from that folder.
 * Tests publish through active:mqttPublish with a client config naming the same broker, and one
 * reads back what the transport stored.
 */
package org.dorvitor.mod.mqtt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.dorvitor.container.impl.Kernel;
import org.dorvitor.container.impl.Main;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.test.Host;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

/** The MQTT part's module, its config pointed at an embedded broker on a free port. */
public class MqttTest
{
	private static Server sBroker;
	private static Kernel sKernel;
	/**
	 * The broker URL, and the file URI of the client config passed as config@.
	 */
	private static String sUrl, sConfig;

	@BeforeAll
	public static void start() throws Exception
	{
		Logger.getRootLogger().setLevel(Level.OFF);
		int port;
		// Binding port 0 asks the OS for a free port; the socket is closed so the broker can bind
		// it.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		Properties p = new Properties();
		p.setProperty("host", "127.0.0.1");
		p.setProperty("port", Integer.toString(port));
		p.setProperty("allow_anonymous", "true");
		p.setProperty("persistence_enabled", "false");
		p.setProperty("telemetry_enabled", "false");
		sBroker = new Server();
		sBroker.startServer(new MemoryConfig(p));
		sUrl = "tcp://localhost:" + port;
		File dir = Files.createTempDirectory("mqtt").toFile(), folder = new File(dir, "src/main/resources/org/dorvitor/mod/mqtt");
		folder.mkdirs();
		File config = new File(dir, "transport.xml");
		// The default localhost:1883 URL in the copied config is replaced by the embedded broker's
		// URL.
		Files.writeString(config.toPath(), Files.readString(new File("src/main/resources/etc/mqttTransportConfig.xml").toPath()).replace("tcp://localhost:1883", sUrl));
		Files.writeString(new File(dir, "client.xml").toPath(), "<config><url>" + sUrl + "</url></config>");
		sConfig = new File(dir, "client.xml").toURI().toString();
		// The copied module.xml points at the temp transport.xml instead of the resource path.
		Files.writeString(new File(folder, "module.xml").toPath(), Files.readString(new File("src/main/resources/org/dorvitor/mod/mqtt/module.xml").toPath()).replace("res:/etc/mqttTransportConfig.xml", config.toURI().toString()));
		Host.kernel(); // the test run's store
		sKernel = Kernel.boot(dir);
	}

	@AfterAll
	public static void stop()
	{
		sKernel.shutdown();
		sBroker.stopServer();
	}

	@Test
	public void publishReachesASubscriber() throws Exception
	{
		// Subscribing before publishing matters, since MQTT does not deliver earlier non-retained
		// messages to a new subscriber.
		BlockingQueue<String> received = new ArrayBlockingQueue<String>(4);
		MqttClient subscriber = new MqttClient(sUrl, "test-subscriber", new MemoryPersistence());
		subscriber.connect();
		subscriber.subscribe("test/out", (topic, message) -> received.add(topic + " " + new String(message.getPayload())));
		Main.issue(sKernel, "active:mqttPublish+topic@data:,test/out+message@data:,hello+config@" + sConfig);
		assertEquals("test/out hello", received.poll(5, TimeUnit.SECONDS));
		subscriber.disconnect();
	}

	@Test
	public void transportTurnsAMessageIntoItsRequest() throws Exception
	{
		// The transport receives this message, and the payload ends up at pds:/mqtt/last, read
		// below.
		Main.issue(sKernel, "active:mqttPublish+topic@data:,dorvitor/in/a+message@data:,payload+qos@data:,2+config@" + sConfig);
		byte[] stored = null;
		// Polls up to 50 times at 100 ms, about five seconds; a failed read means nothing is
		// stored yet.
		for (int i = 0; i < 50 && stored == null; i++)
		{
			Thread.sleep(100);
			try
			{
				stored = ((ByteArrayRepresentation)Main.issue(sKernel, "pds:/mqtt/last").getRepresentation()).getBytes();
			}
			catch (Exception e)
			{
				// not stored yet
			}
		}
		assertArrayEquals("payload".getBytes(), stored);
	}
}
