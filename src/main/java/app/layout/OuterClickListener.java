/*
 * Click handler for a layout's buttons: it asks the handler's fragment which layout the clicked
 * view shows, then removes that layout for id 0 or opens the change-number dialog for any other
 * id.
 */
package app.layout;

import android.view.View;

public final class OuterClickListener implements View.OnClickListener {

    public final LayoutFragment.ClickHandler outer;
    public final int id;

    public OuterClickListener(LayoutFragment.ClickHandler handler, int id) {
        this.id = id;
        this.outer = handler;
    }

    @Override
    public void onClick(View v) {
        switch (id) {
            case 0:
                outer.layoutFragment.removeLayout(outer.layoutFragment.layoutForView(v));
                break;
            default:
                outer.layoutFragment.showChangeNumberDialog(outer.layoutFragment.layoutForView(v));
                break;
        }
    }
}
