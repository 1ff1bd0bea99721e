package dali.protocol;

/**
 * base class for packets that are encoded to bytes
 */
public abstract class BasePacket {

	public int type;
	public int x;
	public int y;

    public BasePacket(int type, int x, int y) {
        super();
        this.type = type;
        this.x = x;
        this.y = y;
    }

    /**
     * Writes x, y and type as 16-bit low-byte-first values into bytes 0 to 5. Higher bits are
     * dropped, and packet needs at least 6 bytes.
     */
    public final void writeTo(byte[] packet) {
		// encode to packet
		packet[0] = (byte)(x & 0xFF);
		packet[1] = (byte)((x >>> 8) & 0xFF);
		packet[2] = (byte)(y & 0xFF);
		packet[3] = (byte)((y >>> 8) & 0xFF);
		packet[4] = (byte)(type & 0xFF);
		packet[5] = (byte)((type >>> 8) & 0xFF);
	}
	
}
