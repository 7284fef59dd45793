package hu.valdatia.data_mqtt_proxy;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

public class BaseConfig {
	public final int port;
	
	public final String broker;
	public final String inputTopic;
	public final String outputTopic;
	public final String content;
	public final String clientId;
	
	public int maxDataLength;
	
	public BaseConfig(int port, int maxDataLength, String broker, String inputTopic, String outputTopic, String content, String clientId) {
		this.maxDataLength = maxDataLength;
		this.port = port;
		this.broker = broker.startsWith("tcp://") ? broker : "tcp://" + broker;
		this.inputTopic = inputTopic;
		this.outputTopic = outputTopic;
		this.content = content;
		this.clientId = clientId;
		
		Logging.log.info("Base configuration created");
		Logging.log.info("UDP port " + port);
		Logging.log.info("MQTT broker " + this.broker);
	}
	
	public static BaseConfig parse(String file) throws JsonParseException, IOException {
		final JsonFactory factory = new JsonFactory(); 
		JsonParser parser = factory.createParser(new File(file));
		
		ObjectMapper mapper = new ObjectMapper();
		    
	    // Jackson's `get` returns null for a missing key, so a file without `port`,
	    // `maxDataLength` or `mqtt` fails below with a NullPointerException rather than a parse
	    // error.
	    JsonNode tree = mapper.readTree(parser);
	    
	    int port = tree.get("port").asInt();
	    
	    JsonNode mqtt = tree.get("mqtt");
	    
	    Logging.log.info("Configuration loaded from file " + file);
	    
	    return new BaseConfig(port, 
	    		tree.get("maxDataLength").asInt(), 
	    		mqtt.get("broker").asText(),
	    		mqtt.get("input_topic").asText(),
	    		mqtt.get("output_topic").asText(),
	    		mqtt.get("content").asText(),
	    		mqtt.get("clientId").asText());
	}
}
