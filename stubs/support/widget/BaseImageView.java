// Stand-in for the support library's image view base class.
package widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the support library's image view base class: a plain framework ImageView.
 */
public class BaseImageView extends android.widget.ImageView {

    public BaseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
