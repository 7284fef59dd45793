/*
 * Sets up the two loggers: `log` for application messages and `dataLog` for captured payloads.
 * `setup` must run before other code logs, because it detaches the root logger's handlers and then
 * sends each logger to its own rotating files in append mode.
 */
package hu.valdatia.data_mqtt_proxy;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Logging {
	public static final Logger log = Logger.getLogger(Server.class.getName());
	public static final Logger dataLog =  Logger.getLogger(DataLogFormatter.class.getName());
	
	public static void setup(String dataLogPath, String logPath) throws SecurityException, IOException {
		 // Removing the root handlers also stops console output from any logger that passes
		 // records up to the root.
		 Logger globalLogger = Logger.getLogger("");
		 Handler[] handlers = globalLogger.getHandlers();
		 for(Handler handler : handlers) {
			globalLogger.removeHandler(handler);
		}
		 
		 handlers = log.getHandlers();
		 for(Handler handler : handlers) {
			log.removeHandler(handler);
		 }
		 log.setLevel(Level.INFO);
	     
		 
	     // `%g` is the rotation generation; each file holds at most 10,000,000 bytes, and up to 50
	     // files are kept.
	     Handler serverHandler = new FileHandler(logPath + FileSystems.getDefault().getSeparator() + "mqtt_proxy_%g.log", 10000000, 50, true);
	     serverHandler.setFormatter(new ServerLogFormatter());
	     log.addHandler(serverHandler);

	     // Data files rotate at 100,000,000 bytes, and up to 5000 generations are kept.
	     Handler dataHandler = new FileHandler(dataLogPath + FileSystems.getDefault().getSeparator() + "mqtt_data_%g.log", 100000000, 5000, true);
	     dataHandler.setFormatter(new DataLogFormatter());
	     
		 handlers = dataLog.getHandlers();
		 for(Handler handler : handlers) {
			 dataLog.removeHandler(handler);
		 }
		 dataLog.setLevel(Level.INFO);
	     dataLog.addHandler(dataHandler);
	}
}
