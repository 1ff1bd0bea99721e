/*
 * Packet from a password touch pad whose toString names the touch type and reports whether the
 * password was accepted, using the lowest flag bit.
 */
package dali.protocol;

import java.util.Locale;

public final class PasswordPacket extends Packet {

	public static final int TYPE_RELEASED = 0;
	public static final int TYPE_PRESSED = 1;
	public static final int TYPE_MOVED = 2;

	public static final int FLAG_NO_UNLOCK = 1;

	public PasswordPacket(byte[] data) {
		super(data);
	}

	@Override
	public final String toString() {
		String strType;
		switch(type) {
		case TYPE_RELEASED:
			strType = "RELEASED";
			break;
		case TYPE_PRESSED:
			strType = "PRESSED";
			break;
		case TYPE_MOVED:
			strType = "MOVED";
			break;
		default:
			// Types other than the three known ones print their number, e.g. STATE(5).
			strType = "STATE(" + type + ')';
			break;
		}
		// The lowest flag bit set means no unlock and prints no; clear prints yes.
		String correct = ((flags & FLAG_NO_UNLOCK) != 0) ? "no" : "yes";
		return String.format(Locale.US, "%s\n - layout: %d\n - pos%s: (%.2f |\u00a0%.2f)\n - type%s: %s\n - pwdOk%s: %s",
				PasswordPacket.class.getSimpleName(), layout, "   ", getX() * 100f, getY() * 100f,
				"  ", strType, " ", correct);
	}

	@Override
	public final float getX() {
		return x / 65535f;
	}

	@Override
	public final float getY() {
		return y / 65535f;
	}
	
}
