/*
 * Formats data-log records as the bare message followed by a newline, without a timestamp or
 * level, so each log line is exactly one payload.
 */
package hu.valdatia.data_mqtt_proxy;

import java.text.SimpleDateFormat;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class DataLogFormatter extends Formatter {
	SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
	
	public DataLogFormatter() {
		
	}
	
	@Override
	public String format(LogRecord rec) {
	     StringBuffer buffer = new StringBuffer(1000);
	     
	     buffer.append(rec.getMessage());
	     buffer.append("\n");
	     
	     return buffer.toString();
	}
}
