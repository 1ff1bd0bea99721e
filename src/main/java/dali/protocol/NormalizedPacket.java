/*
 * Packet whose x and y are given as fractions, clamped to 0..1 and scaled to 0..65535, so 0.5
 * becomes 32768.
 */
package dali.protocol;

public final class NormalizedPacket extends BasePacket {

    public NormalizedPacket(int type, float x, float y) {
        super(type, Math.round(65535f * (x > 1f ? 1f : (x < 0f ? 0f : x))),
                Math.round(65535f * (y > 1f ? 1f : (y < 0f ? 0f : y))));
    }
	
}
