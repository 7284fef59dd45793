/*
 * Parses one type file and checks what TypeConfig takes from the file name, what it defaults, and
 * how it turns bytes into JSON.
 */
package hu.valdatia.data_mqtt_proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TypeConfigTest {
	@Test
	void parseTakesIdAndNameFromTheFileNameAndDefaultsOptionalKeys(@TempDir Path dir) throws Exception {
		// The expected name is the part between type_12_ and .json, with the dot kept; no
		// parentTopic key is given.
		Path file = Files.writeString(dir.resolve("type_12_my.meter.json"), "{\"data-structure\":[{\"name\":\"level\",\"length\":2}]}");
		TypeConfig type = TypeConfig.parse(file.toString());
		assertEquals(12, type.getTypeId());
		assertEquals("my.meter", type.getTypeName());
		assertNull(type.getParentTopic());
		// A single two-byte field gives length 2; read signed, 0xFF01 is 65281 - 65536 = -255.
		assertEquals(2, type.getDataLength());
		// most significant byte first and signed unless the file says otherwise
		assertEquals("{\"millis\":7,\"level\":-255}", type.getJson(7, new byte[] {(byte)0xFF, 0x01}, 0));
	}
}
