package dali.protocol;

public final class ConfigPacket extends BasePacket {

    public ConfigPacket(int ledScheme) {
        // Sends layout 254 with ledScheme in the x field and y set to 0.
        super(254, ledScheme, 0);
    }

}
