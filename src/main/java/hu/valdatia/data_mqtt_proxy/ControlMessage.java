/*
 * Holds a reusable byte buffer, sized once to the maximum length, together with the number of
 * valid bytes and the target host address.
 */
package hu.valdatia.data_mqtt_proxy;

public class ControlMessage {
	public String hostAddress;
	private int length;
	public final byte[] data;
	
	public ControlMessage(String hostAddress, int maxDataLength) {
		this.hostAddress = hostAddress;
		this.data = new byte[maxDataLength];
		this.length = maxDataLength;
	}

	/**
	 * Rejects lengths above the fixed capacity, because `data` cannot grow.
	 */
	public void setLength(int length) {
		if(length > data.length) {
			throw new IllegalArgumentException("Data length " + length + " is greater than initial length " + data.length + ".");
		}
	
		this.length = length;
	}
	
	public void setAddress(String address) {
		this.hostAddress = address;
	}
	
	public int getLength() {
		return length;
	}
}
