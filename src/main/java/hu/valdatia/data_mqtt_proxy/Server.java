/*
 * Bridges UDP datagrams and MQTT in both directions. Each received datagram has a fixed header
 * with node address, seconds, microseconds and type id. That header selects a TypeConfig, which
 * turns the remaining bytes into JSON, and the JSON is published under
 * outputTopic/sender/node/parentTopic/typeName_typeId. In the other direction, MQTT messages under
 * inputTopic are encoded by their TypeConfig into bytes, prefixed with the node address, and sent
 * as UDP to the host:port named in the topic. The constructor must finish connecting and
 * subscribing before the receive thread starts, and both directions share one socket.
 */
package hu.valdatia.data_mqtt_proxy;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class Server implements Runnable, MqttCallback {
	/**
	 * Header layout of each incoming datagram, read in this order by receivePacket, 12 bytes in
	 * total; the node address width also sizes the prefix of outgoing control datagrams.
	 */
	private static final int NODE_ADDRESS_LENGTH = 2;
	private static final int TIME_SEC_LENGTH = 4;
	private static final int TIME_MICRO_LENGTH = 4;
	private static final int NODE_TYPE_LENGTH = 2;
	DatagramSocket serverSocket;
	private boolean running = true;
	private ConfigManager configManager;
	MqttClient mqtt;

	/**
	 * One message object is reused for every publish, and only its payload is replaced per packet.
	 */
	private MqttMessage mqttMessage;
	private BaseConfig baseConfig;
	/**
	 * Created on the first send and then reused, so its 1024-byte buffer limits the size of any
	 * control datagram.
	 */
	private DatagramPacket outgoingPacket;
	/**
	 * Caches resolved socket addresses by their "host:port" text, so each destination is parsed
	 * and resolved only once.
	 */
	private HashMap<String, InetSocketAddress> addresses = new HashMap<String, InetSocketAddress>();

	public Server(ConfigManager configManager) throws SocketException,
			MqttException {
		this.configManager = configManager;
		baseConfig = configManager.getBaseConfig();
		serverSocket = new DatagramSocket(baseConfig.port);
		Logging.log.info("Broker " + baseConfig.broker);
		mqtt = new MqttClient(baseConfig.broker, baseConfig.clientId,
				new MemoryPersistence());
		// The callback is set before connecting and subscribing, so messages delivered right after
		// the subscribe reach messageArrived.
		mqtt.setCallback(this);
		MqttConnectOptions options = new MqttConnectOptions();
		options.setCleanSession(true);
		mqtt.connect(options);
		// The wildcard takes every topic below inputTopic; messageArrived expects the layout
		// inputTopic/address/node/.../name_type.
		mqtt.subscribe(baseConfig.inputTopic + "/#");
		mqttMessage = new MqttMessage("Default message".getBytes());

		Logging.log.info("Server started, listening on "
				+ serverSocket.getLocalAddress());
		// The receive loop starts only once the socket and the MQTT connection are ready, and runs
		// on its own thread.
		new Thread(this).start();
	}

	public void run() {
		int packetReceived = 0;
		// One packet is reused for every receive, and the socket truncates datagrams longer than
		// maxDataLength.
		DatagramPacket receivedPacket = new DatagramPacket(new byte[baseConfig.maxDataLength], baseConfig.maxDataLength);
		while (running) {
			try {
				serverSocket.receive(receivedPacket);
				// The count is checked before it is incremented, so the 1st, 101st, 201st packet
				// and so on are logged.
				if (packetReceived % 100 == 0)
					Logging.log.info("Received packet " + packetReceived);
				packetReceived++;
				String address = receivedPacket.getAddress().toString() + ":"
						+ receivedPacket.getPort();
				if (address.startsWith("/"))
					address = address.substring(1);
				// Copying only getLength() bytes makes data.length the real datagram size, which
				// TypeConfig's length check relies on.
				receivePacket(address, Arrays.copyOf(receivedPacket.getData(), receivedPacket.getLength()));
			} catch (IOException ex) {
				Logging.log.severe(ex.getMessage());
			} catch (MqttPersistenceException e) {
				Logging.log.severe(e.getMessage());
			} catch (MqttException e) {
				Logging.log.severe(e.getMessage());
			} catch (RuntimeException e) {
				Logging.log.log(Level.SEVERE, "Packet shorter than its header", e);
			}
		}
		serverSocket.close();
		try {
			mqtt.disconnect();
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}

	private void receivePacket(String address, byte[] data)
			throws MqttPersistenceException, MqttException {
		int offset = 0;
		int nodeAddress = (int) ByteUtils.bytesToLong(data, offset,
				NODE_ADDRESS_LENGTH, false, true);
		offset += NODE_ADDRESS_LENGTH;
		long sec = ByteUtils.bytesToLong(data, offset, TIME_SEC_LENGTH, true,
				true);
		offset += TIME_SEC_LENGTH;
		long micros = ByteUtils.bytesToLong(data, offset, TIME_MICRO_LENGTH,
				true, true);
		offset += TIME_MICRO_LENGTH;
		int configType = (int) ByteUtils.bytesToLong(data, offset,
				NODE_TYPE_LENGTH, false, true);
		offset += NODE_TYPE_LENGTH;

		TypeConfig config = configManager.getConfig(configType);

		if (config != null) {
			// Combines the two time parts into milliseconds: sec 1 and micros 500000 give 1000 +
			// 500 = 1500.
			long millis = sec * 1000 + micros / 1000;
			String mqttData = config.getJson(millis, data, offset);
			String topic = baseConfig.outputTopic + "/" + address + "/"
					+ nodeAddress + "/" + config.getParentTopic() + "/"
					+ config.getTypeName() + "_" + configType;
			mqttMessage.setPayload(mqttData.getBytes());
			mqtt.publish(topic, mqttMessage);

			Logging.dataLog.info("{\"topic\":\"" + topic + "\"," + "\"data\":"
					+ mqttData + "}");
		} else {
			Logging.log.warning("Config not fo+und for "
					+ Arrays.toString(data));
		}

	}

	/**
	 * Sends the data as a UDP packet to the given "host:port" address.
	 */
	void sendMessage(String address, byte[] data) {
		// Any failure here is logged and the datagram dropped, including an unparseable address or
		// data longer than the 1024-byte buffer.
		try {
			if (outgoingPacket == null)
				outgoingPacket = new DatagramPacket(new byte[1024], 1024);

			if (addresses.containsKey(address)) {
				outgoingPacket.setSocketAddress(addresses.get(address));
			} else {
				
				String [] parts = address.split(":");
				InetSocketAddress socketAddress = new InetSocketAddress(parts[0], Integer.parseInt(parts[1]));
				addresses.put(address, socketAddress);
				outgoingPacket.setSocketAddress(socketAddress);
			}
			// setLength must fit the 1024-byte buffer, and the data is then copied in because the
			// packet buffer is shared across sends.
			outgoingPacket.setLength(data.length);
			System.arraycopy(data, 0, outgoingPacket.getData(), 0, data.length);

			serverSocket.send(outgoingPacket);
		} catch (Exception e) {
			e.printStackTrace();
			Logging.dataLog.log(Level.SEVERE, "Couldn't deliver packet", e);
		}
	}

	public void connectionLost(Throwable arg0) {
	}

	public void deliveryComplete(IMqttDeliveryToken arg0) {
	}

	/**
	 * Turns a JSON control message into a datagram made of the 2-byte node address followed by the
	 * type's encoded fields.
	 */
	public void messageArrived(String topic, MqttMessage message)
			throws Exception {
		try {
			String[] parts = topic.split("/");

			String address = parts[1];
			int nodeAddress = Integer.parseInt(parts[2]);
			int type = Integer.parseInt(parts[parts.length-1].split("_")[1]);
			TypeConfig config = configManager.getConfig(type);
			ControlMessage controlMessage = config.getControlMessage(new String(message.getPayload()), null);
			// A type with 3 data bytes produces a 5-byte datagram.
			byte[] data = new byte[NODE_ADDRESS_LENGTH+controlMessage.getLength()];
			ByteUtils.writeNumber(nodeAddress, data, 0, NODE_ADDRESS_LENGTH, true);
			System.arraycopy(controlMessage.data, 0, data, NODE_ADDRESS_LENGTH, controlMessage.getLength() );
			sendMessage(address, data);
		} catch (Exception e) {
			// Errors are logged here and are not passed back to the MQTT client.
			e.printStackTrace();
			Logging.log.log(Level.SEVERE, "Error processing control message "+message+" in topic "+topic, e);
		}
	}
}
