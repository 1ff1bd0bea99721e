package dali.protocol;

public final class ConfigPacket extends BasePacket {

    public ConfigPacket(int widgetIndex) {
        // Sends type 254 with widgetIndex in the x field and y set to 0.
        super(254, widgetIndex, 0);
    }

}
