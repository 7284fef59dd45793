/*
 * Runs FileParser on a headerless capture of raw records and a type file, then checks the printed
 * lines: one JSON line per whole 3-byte record prefixed by its index, then the totals.
 */
package hu.valdatia.data_mqtt_proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FileParserTest {
	@Test
	void printsEachWholeRecordAndTheTotals(@TempDir Path dir) throws Throwable {
		Path type = Files.writeString(dir.resolve("type_3_meter.json"),
				"{\"data-structure\":[{\"name\":\"watts\",\"length\":2,\"unsigned\":true},{\"name\":\"phase\",\"length\":1}]}");
		// Eight bytes hold two whole records (watts 0x0100 = 256 with phase 2, and watts 0xFFFF =
		// 65535 with phase -1), then two leftover bytes that count in neither total.
		Path capture = Files.write(dir.resolve("capture.bin"), new byte[] {1, 0, 2, (byte)0xFF, (byte)0xFF, -1, 9, 9});

		String[] lines = ProxyTest.printedBy(() -> FileParser.parse(capture.toString(), type.toString())).split("\n");
		assertEquals(5, lines.length);
		assertEquals("0 {\"millis\":0,\"watts\":256,\"phase\":2}", lines[0]);
		assertEquals("1 {\"millis\":0,\"watts\":65535,\"phase\":-1}", lines[1]);
		assertEquals("Total records 2", lines[3]);
		assertEquals("Total size 6", lines[4]);
	}
}
