/*
 * Fallback type used when no configured type matches. It turns any record into JSON that holds
 * only the device time and the raw bytes, and it copies control text byte for byte into a
 * `ControlMessage`.
 */
package hu.valdatia.data_mqtt_proxy;

import com.fasterxml.jackson.core.JsonParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class DefaultTypeConfig extends TypeConfig {
	public DefaultTypeConfig(int maxDataLength) {
		super(0, "default", null, maxDataLength, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
	}
	
	@Override
	public String getJson(long deviceTime, byte[] data, int offset) {
		String ret = "{";
		// `Arrays.toString` prints the whole buffer as signed decimals, for example "[1, -2, 3]".
		ret += "\"millis\":" + deviceTime + ", \"data\":\"" + Arrays.toString(data) + "\"";
		ret += "}";
		return ret;
	}

	@Override
	public ControlMessage getControlMessage(String message, ControlMessage messageObj) throws JsonParseException, IOException {
		byte[] data = message.getBytes();
		if(messageObj == null) {
			messageObj = new ControlMessage(null, data.length);
		}
		else {
			messageObj.setLength(data.length);
		}
		System.arraycopy(data, 0, messageObj.data, 0, data.length);
		return messageObj;
	}
	
	@Override
	public String getParentTopic() {
		return "UNKNOWN";
	}
	
	@Override
	public String getTypeName() {
		return "UNKNOWN";
	}
	
	@Override
	public int getTypeId() {
		return -1;
	}
}
