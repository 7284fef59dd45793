/*
 * Entry point: it takes the config folder, the data log folder and the application log folder from
 * the arguments. It configures logging first, so that messages from the configuration loader reach
 * the files, and then starts the server with the loaded configuration.
 */
package hu.valdatia.data_mqtt_proxy;

import java.io.IOException;

import org.eclipse.paho.client.mqttv3.MqttException;

public class Main {
	private static final String VERSION = "v1.0.0";
	
	public static void main(String[] args) {
		try {
			Logging.setup(args[1], args[2]);
			System.out.println(VERSION);
			new Server(new ConfigManager(args[0]));
		} 
		catch(ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
			System.out.println("Correct usage:\n" +
					"Param 1 : Absolute path to the config file's folder\n" +
					"Param 2:  Absolute path to the data capture folder\n" +
					"Param 3:  Absolute path to the application log folder");
		}
		catch (MqttException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
