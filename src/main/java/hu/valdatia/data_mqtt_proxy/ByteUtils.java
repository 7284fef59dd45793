/*
 * Converts between byte arrays and `long` values of 1, 2 or 4 bytes, either signed or unsigned.
 * Both methods share one static 8-byte `ByteBuffer`, so they are synchronized and clear it before
 * and after use.
 */
package hu.valdatia.data_mqtt_proxy;

import java.nio.ByteBuffer;

public class ByteUtils {
	private final static byte[] ZEROS = new byte[Long.BYTES];
	private static ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
	
	public static synchronized long bytesToLong(byte[] bytes, int offset, int dataLength, boolean leastSignificantByteFirst, boolean unsigned) {
		if(dataLength > 4 || dataLength < 1) {
			throw new RuntimeException("Invalid data size " + dataLength);
		}
		
		buffer.clear();
		long ret = 0;
		if(dataLength == 1) {
			ret = bytes[offset];
			if(unsigned && ret < 0) {
				ret += 256;
			}
		}
		else {
			if(unsigned) {
				// For unsigned values, leading zero bytes pad the buffer to 8 bytes so `getLong`
				// reads the value without sign extension: big-endian {0x01, 0x02} becomes 258.
				buffer.put(ZEROS, 0, ZEROS.length - dataLength);
			}
			if(leastSignificantByteFirst) {
				// Reverses little-endian input into the buffer's big-endian order.
				for(int i = offset + dataLength - 1; i >= offset; i--) {
					buffer.put(bytes[i]);
				}
			}
			else {
				buffer.put(bytes, offset, dataLength);
			}
			buffer.flip();
			if(unsigned) {
				ret = buffer.getLong();
			}
			else if(dataLength == 2) {
				// Signed reads sign-extend through the short or int value, so {0xFF, 0xFE} gives
				// -2.
				ret = buffer.getShort();
			}
			else if(dataLength == 4) {
				ret = buffer.getInt();
			}
			else {
				throw new RuntimeException("Invalid data size " + dataLength);
			}
		}
		buffer.clear();
		return ret;
	}
	
	public static synchronized void writeNumber(long number, byte[] data, int offset, int length, boolean unsigned) {
		buffer.clear();
		
		if(!unsigned) {
			if(length == 1) {
				buffer.put((byte)number);
			}
			else if(length == 2) {
				buffer.putShort((short)number);
			}
			else if(length == 4) {
				buffer.putInt((int)number);
			}
			
			buffer.flip();
			
			buffer.get(data, offset, length);
		}
		else {
			// Writes all 8 bytes big-endian and then skips the leading ones, so only the low-order
			// `length` bytes are copied; 240 with length 1 gives byte 0xF0.
			buffer.putLong(number);
			buffer.flip();
			
			buffer.position(Long.BYTES - length);
			buffer.get(data, offset, length);
		}

		buffer.clear();
	}
	
	public static void main(String[] args) {
		byte[] test = new byte[1];
		writeNumber(240, test, 0, 1, true);
	}
}
