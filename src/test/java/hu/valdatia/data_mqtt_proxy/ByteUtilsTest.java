/*
 * Checks the two byte conversions on fixed bytes. For bytesToLong, the fourth argument selects
 * least significant byte first and the fifth selects an unsigned read; writeNumber writes most
 * significant byte first.
 */
package hu.valdatia.data_mqtt_proxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

public class ByteUtilsTest {
	/**
	 * The first two bytes have the top bit set, so signed and unsigned reads of the same bytes
	 * differ.
	 */
	static final byte[] BYTES = {(byte)0xFF, (byte)0xFE, 0x01, 0x02};

	@Test
	void bytesToLongReadsSignAndByteOrder() {
		assertEquals(-1, ByteUtils.bytesToLong(BYTES, 0, 1, false, false));
		assertEquals(255, ByteUtils.bytesToLong(BYTES, 0, 1, false, true));
		assertEquals(-2, ByteUtils.bytesToLong(BYTES, 0, 2, false, false));
		assertEquals(0xFFFE, ByteUtils.bytesToLong(BYTES, 0, 2, false, true));
		// From offset 1, the bytes FE 01 read least significant first give 0x01FE, which is
		// positive even when signed because its top bit is clear.
		assertEquals(0x01FE, ByteUtils.bytesToLong(BYTES, 1, 2, true, false));
		assertEquals((int)0xFFFE0102, ByteUtils.bytesToLong(BYTES, 0, 4, false, false));
		assertEquals(0xFFFE0102L, ByteUtils.bytesToLong(BYTES, 0, 4, false, true));
		assertEquals(0x0201FEFFL, ByteUtils.bytesToLong(BYTES, 0, 4, true, true));
		assertEquals(0x0201FEFF, ByteUtils.bytesToLong(BYTES, 0, 4, true, false));
		// Asking for 5 bytes from a 4-byte array must throw.
		assertThrows(RuntimeException.class, () -> ByteUtils.bytesToLong(BYTES, 0, 5, false, false));
	}

	@Test
	void writeNumberWritesSignedAndUnsigned() {
		byte[] data = new byte[7];
		ByteUtils.writeNumber(-2, data, 0, 2, false);
		ByteUtils.writeNumber(240, data, 2, 1, true);
		// The four unsigned bytes of 0xFFFE0102 land at offsets 3 to 6 as -1, -2, 1, 2 in signed
		// byte form.
		ByteUtils.writeNumber(0xFFFE0102L, data, 3, 4, true);
		assertArrayEquals(new byte[] {-1, -2, (byte)240, -1, -2, 1, 2}, data);
	}
}
