package com.mivofen.dalitouch.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import com.mivofen.dalitouch.R;

import app.layout.ImageSelectionListener;

/**
 * The view used for entering the panel PIN.
 */
public class PasswordView extends EditView implements EditView.EnterTextListener {
    /**
     * Has no methods. onTextEntered casts it to ImageSelectionListener, so any other
     * implementation fails with ClassCastException.
     */
    public interface EnterPasswordListener {
    }

    public EnterPasswordListener passwordListener;

    /**
     * Constructor. Initializes this view, i.e. assigns the icon image to the icon view,
     * applies text field settings and sets up a listener for entered text.
     * @param context The current context.
     */
    @Keep
    public PasswordView(Context context) {
        this(context, null);
    }

    @Keep
    public PasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);

        android.widget.ImageView iconView = findViewById(R.id.imgIcon);
        iconView.setImageResource(R.drawable.ic_action_password);

        // At most four characters, numeric keyboard and masked display, so the PIN is 0 to 9999.
        InputFilter[] filters = { new InputFilter.LengthFilter(4) };
        titleText.setFilters(filters);
        titleText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        titleText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        titleText.setHint(R.string.txtEditPwdHint);

        // The view handles its own entered text and passes it on as a number.
        setOnEnterTextListener(this);
    }

    @Override
    public final void onTextEntered(String text) {
        int pin = 0;
        try {
            // Empty or non-numeric text becomes 0. Leading zeros are lost, so "0012" and "12" give
            // the same PIN.
            pin = Integer.parseInt(text);
        }
        catch (NumberFormatException e) {
            // Invalid input is passed on as 0
        }
        if (passwordListener != null) {
            ((ImageSelectionListener) passwordListener).owner.item.setPin(pin);
        }
    }

    /**
     * Sets the listener that receives the entered password.
     * @param l The listener.
     */
    public void setOnEnterPasswordListener(EnterPasswordListener l) {
        passwordListener = l;
    }
}
