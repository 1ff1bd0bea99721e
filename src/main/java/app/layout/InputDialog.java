package app.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import app.theme.ActionRunnable;
import app.theme.DialogClickHandler;

import com.mivofen.dalitouch.MainActivity;
import com.mivofen.dalitouch.R;

import java.util.Locale;

/**
 * Numeric input dialog. Configure the public fields, call prepare, then show the dialog made from
 * builder.
 */
public final class InputDialog {
    
    // State fields
    
    public final EditText editText;

    /**
     * Callers create and show the dialog from this builder.
     */
    public final AlertDialog.Builder builder;

    public final IntCallback callback;

    /** Whether the input should be concealed like password input. */
    public boolean passwordMode = false;

    /** Hint text to display when entry is empty */
    public String hint = "";

    /** If not null, add the initial value text to the entry form */
    public Integer initialValue = null;

    /** Minimum length of input text */
    public int minLength = 0;

    /** Maximum length of input text */
    public int maxLength = 0;

    /** Minimum value of input integer */
    public int minValue = 0;

    /** Maximum value of input integer */
    public int maxValue = 0;

    public Button okButton;
    
    // Init methods
    
    public InputDialog(Context context, String title, String message,
            IntCallback callback) {
        this.callback = callback;
        this.okButton = null;

        editText = new EditText(context);
        editText.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void afterTextChanged(Editable editable) {
                // Null until the dialog is shown. Before that, text changes do not touch the
                // button.
                if (okButton != null) {
                    okButton.setEnabled(isInputValid());
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence sequence, int start,
                    int count, int after) {
                // nothing to do
            }
            
            @Override
            public void onTextChanged(CharSequence sequence, int start,
                    int before, int count) {
                // nothing to do
            }
        });

        // Add EditText to layout container, with some horizontal padding
        FrameLayout container = new FrameLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = params.rightMargin = (int) context.getResources()
                .getDimension(R.dimen.activity_horizontal_margin);
        editText.setLayoutParams(params);
        container.addView(editText);

        // Build AlertDialog with editText in content view
        builder =
                new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setView(container)
                .setPositiveButton(android.R.string.ok,
                        new DialogClickHandler(this, 2))
                .setNegativeButton(android.R.string.cancel,
                        null);
    }
    
    /**
     * Must be called after configuring the input dialog. If not, initial values
     * or hints won't be shown.
     */
    public void prepare() {
        // Set the input length filter
        if (maxLength > 0) {
            // Replaces any existing filters on the field. With maxLength 0 no length filter is
            // set.
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] =
                    new InputFilter.LengthFilter(maxLength);
            editText.setFilters(filterArray);
        }

        // Show the input contents as plain numbers or hidden like a password?
        if (passwordMode) {
            editText.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD
                    | InputType.TYPE_CLASS_NUMBER);
            editText.setTransformationMethod(PasswordTransformationMethod
                    .getInstance());
        } else {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        // Set the hint text
        editText.setHint(hint);

        // Set optional initial text value of the edit text
        if (initialValue != null) {
            // Locale.US keeps ASCII digits, which Integer.parseInt can read back in isInputValid.
            String value = String.format(Locale.US, "%d", initialValue);
            editText.setText(value);
            // Puts the cursor after the initial value.
            editText.setSelection(value.length());
        }

        // Update the dialog on the UI thread
        Activity activity = MainActivity.getInstance();
        if (activity != null) {
            activity.runOnUiThread(new ActionRunnable(this, 3));
        }
    }

    /**
     * A maxLength or maxValue of 0 means no upper limit. Unparsable or empty text counts as
     * Integer.MIN_VALUE and so fails any minValue above that. Example: with minLength 4 and
     * maxLength 4, "12" fails and "0123" (value 123) passes.
     */
    public boolean isInputValid() {
        int length = editText.getText().length();
        int value = Integer.MIN_VALUE;
        try {
            value = Integer.parseInt(editText.getText().toString());
        } catch (NumberFormatException e) {
            // Ignore; the default value will be checked against min values
        }

        // Check value and length in range
        return length >= minLength
                && (maxLength == 0 || length <= maxLength)
                && value >= minValue
                && (maxValue == 0 || value <= maxValue);
    }
    
    public static interface IntCallback {
        public void onValueSelected(int intValue);
    }
}
