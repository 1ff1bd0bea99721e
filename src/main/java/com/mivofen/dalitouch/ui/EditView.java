package com.mivofen.dalitouch.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.ResultReceiver;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.Keep;

import com.mivofen.dalitouch.R;

import app.layout.ClickDispatcher;
import app.layout.EditorActionHandler;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * The view that is used as a text field inside the activity action bar.
 */
public class EditView extends LinearLayout {
    /**
     * Receives the text of the field; PasswordView registers itself here to turn the text into a
     * PIN.
     */
    public interface EnterTextListener {
        void onTextEntered(String text);
    }

    public Menu menu = null;
    public MenuItem actionItem = null;
    /**
     * Positions, not item ids, of the items that hideMenuItems made invisible. restoreMenuItems
     * shows them again by position, so the menu must keep its item order in between.
     */
    public ArrayList<Integer> hiddenItemIndices = null;

    public EditText titleText;
    public EnterTextListener enterTextListener;

    /**
     * Custom text field for this view.
     */
    @Keep
    @SuppressLint("AppCompatCustomView")
    public static class EditText extends android.widget.EditText {
        public EditText(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Shows or hides the on-screen keyboard.
         * @param show <code>true</code> to show the keyboard, <code>false</code> to hide it.
         */
        private void setImeVisibility(boolean show) {
            InputMethodManager manager =
                    (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager == null) return;

            if (show) {
                try {
                    // The method is looked up by name at run time. If the lookup or the call
                    // fails, the exception is swallowed and the keyboard simply does not appear.
                    Method showSoftInputUnchecked = manager.getClass().getMethod(
                            "showSoftInputUnchecked", int.class, ResultReceiver.class);
                    showSoftInputUnchecked.invoke(manager, 0, null);
                } catch (Exception e) {
                    // Nothing to do
                }
            }
            else {
                // Hiding needs this field's window token, so it only has an effect while the view
                // is attached.
                manager.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }

        @Override
        @Keep
        public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
            // The keyboard follows focus: gaining focus shows it and losing focus hides it.
            // Callers open the keyboard just by focusing the field.
            setImeVisibility(focused);
        }
    }

    @Keep
    public EditView(Context context) {
        this(context, null);
    }

    /**
     * Constructor. Initializes all of the view's UI elements and their listeners.
     * @param context The current context.
     * @param attrs The attribute set. May be null.
     */
    @Keep
    public EditView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The layout is inflated into this view itself, so it must come before the findViewById
        // lookups below.
        inflate(getContext(), R.layout.edit_view, this);

        setOrientation(HORIZONTAL);
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ));

        titleText = findViewById(R.id.txtTitle);
        ImageButton cancelButton = findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new ClickDispatcher(this, 0));
        ImageButton applyButton = findViewById(R.id.btnOk);
        applyButton.setOnClickListener(new ClickDispatcher(this, 1));
        titleText.setOnEditorActionListener(new EditorActionHandler(this));
    }

    /**
     * Hides all of the visible menu items, and remembers them.
     * @param optionsMenu The options menu whose member items will be temporarily hidden.
     * @param actionItem The action item which will be collapsed when the items are restored.
     */
    public final void hideMenuItems(Menu optionsMenu, MenuItem actionItem) {
        menu = optionsMenu;
        this.actionItem = actionItem;
        // Each call starts a new list, so items hidden by an earlier call that was never restored
        // are forgotten. Items that were already invisible are not recorded and stay hidden on
        // restore.
        hiddenItemIndices = new ArrayList<Integer>();
        MenuItem item;
        for (int i = 0; i < menu.size(); i++) {
            item = menu.getItem(i);
            if (item.isVisible()) {
                item.setVisible(false);
                hiddenItemIndices.add(i);
            }
        }
    }

    /**
     * Restores the menu items which have been hidden by {@link #hideMenuItems(Menu, MenuItem)}.
     */
    public final void restoreMenuItems() {
        // Menu items are left alone if hideMenuItems never ran. The list is not cleared, so a
        // second restore shows the same positions again.
        if (menu != null && hiddenItemIndices != null) {
            for (int i : hiddenItemIndices) {
                menu.getItem(i).setVisible(true);
            }
        }
        if (actionItem != null) {
            // Collapsing the action item closes this text field in the action bar.
            actionItem.collapseActionView();
        }
    }

    /**
     * @return The text that is currently entered in the text field.
     */
    public String getText() {
        return titleText.getText().toString();
    }

    /**
     * Sets the listener that receives the entered text.
     * @param l The listener.
     */
    public void setOnEnterTextListener(EnterTextListener l) {
        enterTextListener = l;
    }

    /**
     * Sets the text in the text field.
     * @param text The new text.
     */
    public void setText(String text) {
        titleText.setText(text);
    }
}
