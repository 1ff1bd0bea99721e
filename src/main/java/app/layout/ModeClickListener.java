/*
 * Click handler that sets the owner's layout source to 1 when built with id 0, and to 2 for any
 * other id.
 */
package app.layout;

import android.view.View;

public final class ModeClickListener implements View.OnClickListener {

    public final LayoutFragment owner;
    public final int id;

    public ModeClickListener(LayoutFragment owner, int id) {
        this.id = id;
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        switch(id) {
            case 0:
                owner.setLayoutSource(1);
                break;
            default:
                owner.setLayoutSource(2);
                break;
        }
    }
}
