/*
 * Starts a Moquette broker and the proxy through Main once for the class, then drives the proxy
 * from both sides. A local UDP socket plays a node, whose datagrams must come out as MQTT messages
 * under data, and MQTT messages on control must reach that socket as datagrams. The tests share
 * one running proxy and its config folder, so the climate type written at start applies to all of
 * them.
 */
package hu.valdatia.data_mqtt_proxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** The proxy started by Main on a temporary config folder, between Moquette and the test's own UDP sockets and MQTT client. */
public class ProxyTest {
	@TempDir
	static Path dir;
	static io.moquette.broker.Server broker;
	static MqttClient client;
	/**
	 * Filled by the MQTT subscription with topic, a space and payload per message, in arrival
	 * order, so tests can poll them from their own thread.
	 */
	static final BlockingQueue<String> published = new LinkedBlockingQueue<>();
	static int udpPort;
	static String started;

	@BeforeAll
	static void start() throws Throwable {
		int brokerPort;
		// Binding port 0 lets the system pick free TCP and UDP ports; both sockets close at the
		// end of the block so the broker and the proxy can bind those ports.
		try(ServerSocket s = new ServerSocket(0); DatagramSocket d = new DatagramSocket(0)) {
			brokerPort = s.getLocalPort();
			udpPort = d.getLocalPort();
		}
		Properties props = new Properties();
		props.setProperty("host", "127.0.0.1");
		props.setProperty("port", "" + brokerPort);
		props.setProperty("allow_anonymous", "true");
		props.setProperty("persistence_enabled", "false");
		props.setProperty("telemetry_enabled", "false");
		broker = new io.moquette.broker.Server();
		broker.startServer(props);

		Path config = Files.createDirectories(dir.resolve("config"));
		Files.createDirectories(dir.resolve("data"));
		Files.createDirectories(dir.resolve("logs"));
		// The proxy listens for datagrams on udpPort and uses control as the input topic and data
		// as the output topic, the topics the tests publish to and subscribe on.
		Files.writeString(config.resolve("base_conf.json"), "{\"port\":" + udpPort + ",\"maxDataLength\":1024,\"mqtt\":{\"broker\":\"127.0.0.1:" + brokerPort
				+ "\",\"input_topic\":\"control\",\"output_topic\":\"data\",\"content\":\"json\",\"clientId\":\"proxy\"}}");
		// Climate records are 2 + 1 + 4 = 7 bytes: a signed temperature, an unsigned humidity, and
		// an unsigned pressure read least significant byte first.
		Files.writeString(config.resolve("type_1_climate.json"), "{\"parentTopic\":\"sensors\",\"data-structure\":["
				+ "{\"name\":\"temperature\",\"length\":2},"
				+ "{\"name\":\"humidity\",\"length\":1,\"unsigned\":true},"
				+ "{\"name\":\"pressure\",\"length\":4,\"leastSignificantByteFirst\":true,\"unsigned\":true}]}");

		// Main.main returns after printing its version and leaves the proxy running for the tests.
		started = printedBy(() -> Main.main(new String[] {config.toString(), dir.resolve("data").toString(), dir.resolve("logs").toString()}));

		client = new MqttClient("tcp://127.0.0.1:" + brokerPort, "test", new MemoryPersistence());
		client.connect();
		client.subscribe("data/#", (topic, message) -> published.add(topic + " " + new String(message.getPayload())));
	}

	@AfterAll
	static void stop() throws Exception {
		client.disconnect();
		broker.stopServer();
	}

	/** What run prints on System.out. */
	static String printedBy(Executable run) throws Throwable {
		// The previous stream is put back in finally, so output returns to the console even when
		// run throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			run.execute();
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	/**
	 * Builds the 12-byte header followed by data, each int cut to its low byte, so 0xFF becomes
	 * -1.
	 */
	static byte[] packet(int type, int... data) {
		// node 4, 100 s and 500000 us least significant byte first, then the type id
		byte[] header = {0, 4, 100, 0, 0, 0, 0x20, (byte)0xA1, 0x07, 0, 0, (byte)type};
		byte[] ret = Arrays.copyOf(header, header.length + data.length);
		for(int i = 0; i < data.length; i++) {
			ret[header.length + i] = (byte)data[i];
		}
		return ret;
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Checks up to 100 times, 100 ms apart, giving a condition about ten seconds before the
		// final check fails the test.
		for(int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void startPrintsVersionAndSetsUpLogs() throws Throwable {
		assertEquals("v1.0.0", started.trim());
		// Both log files exist with index 0 as soon as Main has run.
		assertTrue(Files.exists(dir.resolve("logs/mqtt_proxy_0.log")));
		assertTrue(Files.exists(dir.resolve("data/mqtt_data_0.log")));

		// With no arguments, Main prints usage instead of starting.
		assertTrue(printedBy(() -> Main.main(new String[0])).startsWith("Correct usage:"));
	}

	@Test
	void uplinkPublishesDecodedPacketsAndLogsThem() throws Exception {
		try(DatagramSocket node = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			// Published topics start with the node address and port as the proxy received them,
			// then node id 4 from the header.
			String from = "data/127.0.0.1:" + node.getLocalPort() + "/4/";
			for(byte[] data : new byte[][] {
					{0, 4, 100}, // shorter than the header: dropped, the next ones still go out
					packet(1, 0xFF, 0xFB, 200, 0xCD, 0x8B, 0x01, 0),
					packet(7, 1, 2, 3),
					packet(1, 0, 16)}) {
				node.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), udpPort));
			}
			// Temperature FF FB is -5 signed; humidity 200 stays unsigned; pressure CD 8B 01 00,
			// read least significant first, is 0x018BCD = 101325; millis is 100 s plus 500000 us =
			// 100000 + 500 = 100500.
			String climate = from + "sensors/climate_1 {\"millis\":100500,\"temperature\":-5,\"humidity\":200,\"pressure\":101325}";
			assertEquals(climate, published.poll(10, TimeUnit.SECONDS));
			// Type 7 has no file, so the whole datagram, header included, is published as signed
			// bytes under UNKNOWN, where 0xA1 shows as -95.
			assertEquals(from + "UNKNOWN/UNKNOWN_7 {\"millis\":100500, \"data\":\"[0, 4, 100, 0, 0, 0, 32, -95, 7, 0, 0, 7, 1, 2, 3]\"}",
					published.poll(10, TimeUnit.SECONDS));
			// Two data bytes after the 12-byte header make 14 in all, short of the 7 data bytes
			// climate needs, so an error replaces the values.
			assertEquals(from + "sensors/climate_1 {\"millis\":100500,\"error\":\"Data too short, need 7 got 14 with offset 12\"}",
					published.poll(10, TimeUnit.SECONDS));
			// Nothing else arrives, so the 3-byte datagram published no message.
			assertNull(published.poll(200, TimeUnit.MILLISECONDS));

			String logged = Files.readString(dir.resolve("data/mqtt_data_0.log"));
			assertTrue(logged.contains("{\"topic\":\"" + from + "sensors/climate_1\",\"data\":{\"millis\":100500,\"temperature\":-5,"), logged);
		}
	}

	@Test
	void downlinkSendsEncodedFieldsToTheNode() throws Exception {
		try(DatagramSocket node = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			node.setSoTimeout(10000);
			String json = "{\"temperature\":-2,\"pressure\":101325}"; // humidity missing: sent as 0
			// The topic names the node address and port, node id 5, and the type by its parent
			// topic and file name.
			client.publish("control/127.0.0.1:" + node.getLocalPort() + "/5/sensors/climate_1", new MqttMessage(json.getBytes()));
			DatagramPacket received = new DatagramPacket(new byte[64], 64);
			node.receive(received);
			// The datagram is the two-byte node id, then the seven data bytes in field order:
			// temperature -2 as FF FE, humidity 0, then pressure.
			assertArrayEquals(new byte[] {0, 5, -1, -2, 0, (byte)0xCD, (byte)0x8B, 0x01, 0}, // pressure least significant byte first
					Arrays.copyOf(received.getData(), received.getLength()));
		}
	}

	@Test
	void typeFilesAddedChangedAndDeletedTakeEffect() throws Exception {
		Path config = dir.resolve("config");
		// A second ConfigManager on the same folder sees files written here, and await polls
		// because changes take effect only some time after each write.
		ConfigManager manager = new ConfigManager(config.toString());
		Path door = config.resolve("type_2_door.json");

		Files.writeString(door, "{\"data-structure\":[{\"name\":\"open\",\"length\":1}]}");
		await(() -> manager.getConfig(2).getTypeName().equals("door") && manager.getConfig("door").getTypeId() == 2);

		Files.writeString(door, "{\"data-structure\":[{\"name\":\"open\",\"length\":1},{\"name\":\"count\",\"length\":2}]}");
		// Field lengths add up: 1 + 2 = 3.
		await(() -> manager.getConfig(2).getDataLength() == 3);

		Files.delete(door);
		// After deletion, lookup by id falls back to UNKNOWN and lookup by name to type id -1.
		await(() -> manager.getConfig(2).getTypeName().equals("UNKNOWN") && manager.getConfig("door").getTypeId() == -1);
	}
}
