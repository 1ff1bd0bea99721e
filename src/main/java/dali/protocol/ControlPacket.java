package dali.protocol;

import java.util.Locale;

import app.ui.item.IndicatorItem;
import app.ui.item.RightAlignedItem;
import app.ui.item.ValueItem;

/**
 * Packet carrying the id and the item description of a control.
 */
public final class ControlPacket extends Packet {

    public final int buttonId;

    public final ValueItem effect;

    @Override
    public final String toString() {
        return String.format(Locale.US, "%s\n - layout: %d\n - id%s: %d\n - %s",
                ControlPacket.class.getSimpleName(), layout, "    ", buttonId, effect != null ? effect.toString() : "NULL");
    }

    public ControlPacket(byte[] data) {
        super(data);

        // The low byte of param1 is the button id and the high byte is the active channel.
        buttonId = param1 & 0xFF;
        int activeChannel = (param1 >>> 8) & 0xFF;

        // Each byte of x is one color value scaled to 0..1. Range is their difference and offset
        // is the smaller one. For x = 0x40C0, 192/255 and 64/255 give offset 0.25 and range 0.50.
        float colorActive = (x & 0xFF) / 255f;
        float offsetColorActive = ((x >>> 8) & 0xFF) / 255f;
        float selectedColorRange;
        float selectedColorOffset;
        if (colorActive < offsetColorActive) {
            selectedColorRange = offsetColorActive - colorActive;
            selectedColorOffset = colorActive;
        } else {
            selectedColorRange = colorActive - offsetColorActive;
            selectedColorOffset = offsetColorActive;
        }

        // The same split for the inactive colors, taken from y.
        float colorInactive = (y & 0xFF) / 255f;
        float offsetColorInactive = ((y >>> 8) & 0xFF) / 255f;
        float backgroundColorRange;
        float backgroundColorOffset;
        if (colorInactive < offsetColorInactive) {
            backgroundColorRange = offsetColorInactive - colorInactive;
            backgroundColorOffset = colorInactive;
        } else {
            backgroundColorRange = colorInactive - offsetColorInactive;
            backgroundColorOffset = offsetColorInactive;
        }

        // Type 16 gives a RightAlignedItem. Types 17 and 18 give an IndicatorItem differing only
        // in the boolean argument. Any other type leaves effect null, which toString prints as
        // NULL.
        switch(type) {
            case 16:
                effect = new RightAlignedItem(param2, activeChannel,
                        selectedColorOffset, backgroundColorOffset,
                        selectedColorRange, backgroundColorRange,
                        flags);
                break;
            case 17:
                effect = new IndicatorItem(param2, activeChannel,
                        selectedColorOffset, backgroundColorOffset,
                        selectedColorRange, backgroundColorRange, false,
                        flags);
                break;
            case 18:
                effect = new IndicatorItem(param2, activeChannel, selectedColorOffset,
                        backgroundColorOffset, selectedColorRange, backgroundColorRange, true,
                        flags);
                break;
            default:
                effect = null;
                break;
        }

    }

}
