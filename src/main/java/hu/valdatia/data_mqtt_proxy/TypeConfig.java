/*
 * Describes one packet type, loaded from a JSON file named type_<id>_<name>.<ext>. The file holds
 * a "data-structure" array of fields, each with a name, a byte length and optional
 * leastSignificantByteFirst and unsigned flags, plus an optional parentTopic. getJson decodes
 * these fields in order from a payload into a flat JSON object that starts with millis.
 * getControlMessage does the reverse, writing the fields of a JSON message into bytes at the same
 * offsets. The JSON factory and mapper are static and shared by all instances.
 */
package hu.valdatia.data_mqtt_proxy;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TypeConfig {
	
	private final int typeId;
	private final String typeName;
	private final String[] names;
	private final String parentTopic;
	/**
	 * Parallel arrays indexed by field position: field i has names[i], length[i] bytes and its two
	 * decoding flags.
	 */
	private final Integer[] length;
	private final Boolean[] leastSignificantByteFirst;
	private final Boolean[] unsigned;
	/**
	 * Sum of all field lengths, which is the minimum payload size after the header.
	 */
	private final int dataLength;
	
	private static JsonFactory jsonFactory = new JsonFactory();
	private static ObjectMapper mapper = new ObjectMapper();

	public TypeConfig(int typeId, String typeName, String parentTopic, int dataLength, List<String> names, List<Integer> length, List<Boolean> leastSignificantByteFirst, List<Boolean> unsigned) {
		this.typeId = typeId;
		this.typeName = typeName;
		this.dataLength = dataLength;
		this.parentTopic = parentTopic;
		this.names = names.toArray(new String[names.size()]);
		this.length = length.toArray(new Integer[length.size()]);
		this.leastSignificantByteFirst = leastSignificantByteFirst.toArray(new Boolean[leastSignificantByteFirst.size()]);
		this.unsigned = unsigned.toArray(new Boolean[leastSignificantByteFirst.size()]);
		Logging.log.info("Type configuration created "+typeId+" "+typeName);
	}

	public String getJson(long millis, byte[] data, int offset) {
		// A payload that is too short yields an error object instead of an exception; with fields
		// of 2 and 4 bytes, a 16-byte packet at offset 12 leaves 4 < 6 and triggers it. Bytes
		// beyond dataLength are ignored.
		if( data.length-offset < getDataLength()) {
			return "{\"millis\":"+millis+",\"error\":\"Data too short, need "+getDataLength()+" got "+data.length+" with offset "+offset+"\"}";
		}
		
		String ret = "{";
		ret += "\"millis\":"+millis+",";
		
		// Fields are read back to back in config order, and each one advances offset by its own
		// length.
		for(int i = 0; i<names.length; i++) {
			if( i > 0) {
				ret += ",";
			}
			ret += "\""+names[i]+"\":"+ByteUtils.bytesToLong(data, offset, length[i], leastSignificantByteFirst[i], unsigned[i]);
			offset += length[i];
		}
		
		ret += "}";
		
		return ret;
	}

	public ControlMessage getControlMessage( String message, ControlMessage controlMessage) throws JsonParseException, IOException {
		// A passed message is reused and resized to dataLength; otherwise a new one is created.
		if( controlMessage == null) {
			controlMessage = new ControlMessage(null, getDataLength());
		} else {
			controlMessage.setLength(getDataLength());
		}
		JsonParser parser = jsonFactory.createParser(message);
		JsonNode root = mapper.readTree(parser);
		
		int offset = 0;
		for(int i = 0; i<names.length; i++) {
			try {
				// For a missing field, get returns null and the call throws, so the catch writes
				// zero for that field.
				long value = root.get(names[i]).asLong();
				if(leastSignificantByteFirst[i]) {
					// Swaps the byte order within the field width: 0x0102 with length 2 reverses
					// to 0x0201000000000000, and shifting right by 64 - 16 = 48 leaves 0x0201.
					value = Long.reverseBytes(value) >>> (Long.SIZE - Byte.SIZE * length[i]);
				}
				ByteUtils.writeNumber(value, controlMessage.data, offset, length[i], unsigned[i]);
			} catch( Exception e) {
				ByteUtils.writeNumber(0L, controlMessage.data, offset, length[i], unsigned[i] );
			}
			// The offset advances even when a field fails, so later fields keep their positions.
			offset += length[i];
		}
		
		return controlMessage;
		
	}
	
	public static TypeConfig parse(String path)
			throws JsonParseException, IOException {

		File file = new File(path);

		JsonParser parser = jsonFactory.createParser(file);

		JsonNode root = mapper.readTree(parser);

		String fileName = file.getName();
		int typeId = parseTypeId(fileName);
		// Example: type_12_temp.json gives id 12; stripping "type_12_" leaves temp.json, and the
		// text before the last dot gives the type name temp.
		fileName = fileName.substring(("type_" + typeId + "_").length());
		String typeName = fileName.substring(0, fileName.lastIndexOf("."));

		int dataLength = 0;
		
		JsonNode structureArray =  root.get("data-structure");
		ArrayList<String> names = new ArrayList<String>(structureArray.size());
		ArrayList<Integer> length = new ArrayList<Integer>(structureArray.size());
		ArrayList<Boolean> leastSignificantByteFirst = new ArrayList<Boolean>();
		ArrayList<Boolean> unsigned = new ArrayList<Boolean>();
		Iterator<JsonNode> iterator = structureArray.elements();
		while(iterator.hasNext()) {
			JsonNode node = iterator.next();
			names.add(node.get("name").asText());
			int fieldLength = node.get("length").asInt();
			length.add(fieldLength);
			// A missing flag defaults to false.
			boolean fieldLeastSignificantByteFirst = node.has("leastSignificantByteFirst")?node.get("leastSignificantByteFirst").asBoolean():false;
			boolean fieldUnsigned = node.has("unsigned")?node.get("unsigned").asBoolean():false;
			leastSignificantByteFirst.add(fieldLeastSignificantByteFirst);
			unsigned.add(fieldUnsigned);
			
			dataLength += fieldLength;
		}

		Logging.log.info("Configuration loaded from file " + path);

		String parentTopic = null;
		if( root.has("parentTopic")) {
			parentTopic = root.get("parentTopic").asText();
		}
		return new TypeConfig(typeId, typeName, parentTopic, dataLength, names, length, leastSignificantByteFirst, unsigned);

	}

	/**
	 * Reads the digits between "type_" and the next underscore; a name without that shape throws.
	 */
	public static int parseTypeId(String fileName) {
		fileName = fileName.substring("type_".length());
		return Integer.parseInt(fileName.substring(0,
				fileName.indexOf("_")));
	}

	public String getTypeName() {
		return typeName;
	}

	public String getParentTopic() {
		return parentTopic;
	}

	public int getTypeId() {
		return typeId;
	}

	public int getDataLength() {
		return dataLength;
	}
}
