/*
 * Formats each log record as one tab-separated line holding the level, a timestamp with
 * milliseconds, and the message with its parameters filled in. When a throwable is attached, the
 * exception text follows, then one indented line per stack frame.
 */
package hu.valdatia.data_mqtt_proxy;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class ServerLogFormatter extends Formatter
{

	SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");

	public String format(LogRecord rec)
	{
		StringBuffer buffer = new StringBuffer(1000);
		buffer.append(rec.getLevel());
		buffer.append("\t");

		// Date

		buffer.append(toDate(rec.getMillis()));
		buffer.append("\t");

		// Message, with parameters if there are any
		buffer.append(formatMessage(rec));
		buffer.append("\n");

		// Log errors that might be attached to message
		if(rec.getThrown()!=null)
		{
			// Stack frames get two tabs so they sit under the one-tab exception line.
			buffer.append("\t"+rec.getThrown());
			buffer.append("\n");
			StackTraceElement[] stackTraceElements=rec.getThrown().getStackTrace();
			
			for(StackTraceElement element : stackTraceElements)
			{
				buffer.append("\t\t"+element.toString());
				buffer.append("\n");
			}
		}
		
		return buffer.toString();
	}

	private String toDate(long millis)
	{
		return date_format.format(new Date(millis));
	}
}
