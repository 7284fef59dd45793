/*
 * Offline reader that splits a binary file into fixed-size records by a type configuration and
 * prints each record's JSON with its index, then the elapsed milliseconds and totals.
 */
package hu.valdatia.data_mqtt_proxy;

import com.fasterxml.jackson.core.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileParser {
	public static void parse(String file, String conf) throws JsonParseException, IOException {
		TypeConfig config = TypeConfig.parse(conf);
		InputStream s = new FileInputStream(new File(file));
		
		byte[] buffer = new byte[config.getDataLength()];
		int c = 0;
		long time = System.currentTimeMillis();
		// Reading stops once less than one full record remains, so trailing partial bytes are
		// skipped.
		while(s.available() >= config.getDataLength()) {
			s.read(buffer, 0, config.getDataLength());
			String json = config.getJson(0, buffer, 0);
			System.out.println(c+" "+json);
			c++;
		}
		System.out.println(System.currentTimeMillis() - time);
		s.close();
		System.out.println("Total records " + c);
		// Counts only whole records: 10 records of 16 bytes report 160.
		System.out.println("Total size " + c * buffer.length);
	}
}
