/*
 * Decodes a message of 12 low-byte-first bytes into layout, x, y, type, flags and two parameters,
 * and formats them for logging.
 */
package dali.protocol;

import java.util.Locale;

public class Packet {

	public final int layout;
	public final int x;
	public final int y;
	public final int type;
	public final int flags;
	public final int param1;
	public final int param2;
	
	public Packet(byte[] data) {
		layout = readUnsignedShort(data, 0);
		x = readUnsignedShort(data, 2);
		y = readUnsignedShort(data, 4);
		type = readUnsignedByte(data, 6);
		flags = readUnsignedByte(data, 7);
		param1 = readUnsignedShort(data, 8);
		param2 = readUnsignedShort(data, 10);
	}

	public static int readUnsignedByte(byte[] data, int pos) {
		// Positions outside the array read as 0, so a short array decodes with its trailing fields
		// zero instead of throwing.
		if (pos < 0 || pos >= data.length) {
			return 0;
		}
		return data[pos] & 0xFF;
	}

	public static int readUnsignedShort(byte[] data, int pos) {
		int low = readUnsignedByte(data, pos);
		// Low byte first: bytes 0x34 then 0x12 give 0x1234.
		int value = readUnsignedByte(data, pos + 1) << 8 | low;
		return value & 0xFFFF;
	}

	/**
	 * @return the x position in the range from {@code 0} to {@code 1}.
	 */
	public float getX() {
		// Dividing by 65535 maps 0 to 0 and 65535 to 1.
		return x / 65535f;
	}

	/**
	 * @return the y position in the range from {@code 0} to {@code 1}.
	 */
	public float getY() {
		return y / 65535f;
	}

	@Override
	public String toString() {
		// Positions print as percentages with two decimals; the padding arguments only align the
		// labels.
		return String.format(Locale.US, "%s\n - layout: %d\n - pos%s: (%.2f |\u00a0%.2f)\n - type%s: %d\n - flags%s: %d\n - param1:%s %d\n - param2:%s %d",
				this.getClass().getSimpleName(), layout, "   ", getX() * 100f, getY() * 100f,
				"  ", type,
				" ", flags,
				"", param1,
				"", param2);
	}
}
