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

    public final ValueItem widget;

    @Override
    public final String toString() {
        return String.format(Locale.US, "%s\n - layout: %d\n - id%s: %d\n - %s",
                ControlPacket.class.getSimpleName(), layout, "    ", buttonId, widget != null ? widget.toString() : "NULL");
    }

    public ControlPacket(byte[] data) {
        super(data);

        // The low byte of param1 is the button id and the high byte is the value format.
        buttonId = param1 & 0xFF;
        int format = (param1 >>> 8) & 0xFF;

        // Each byte of x is the x position of one side edge, scaled to 0..1. Width is their
        // difference and left is the smaller one. For x = 0x40C0, 192/255 and 64/255 give left
        // 0.25 and width 0.50.
        float x1 = (x & 0xFF) / 255f;
        float x2 = ((x >>> 8) & 0xFF) / 255f;
        float width;
        float left;
        if (x1 < x2) {
            width = x2 - x1;
            left = x1;
        } else {
            width = x1 - x2;
            left = x2;
        }

        // The same split for the top and bottom edges, taken from y.
        float y1 = (y & 0xFF) / 255f;
        float y2 = ((y >>> 8) & 0xFF) / 255f;
        float height;
        float top;
        if (y1 < y2) {
            height = y2 - y1;
            top = y1;
        } else {
            height = y1 - y2;
            top = y2;
        }

        // Type 16 gives a RightAlignedItem. Types 17 and 18 give an IndicatorItem differing only
        // in the boolean argument. Any other type leaves widget null, which toString prints as
        // NULL.
        switch(type) {
            case 16:
                widget = new RightAlignedItem(param2, format, left, top, width, height, flags);
                break;
            case 17:
                widget = new IndicatorItem(param2, format, left, top, width, height, false, flags);
                break;
            case 18:
                widget = new IndicatorItem(param2, format, left, top, width, height, true, flags);
                break;
            default:
                widget = null;
                break;
        }

    }

}
