/*
 * Hides the soft keyboard when a search field loses focus, and keeps an optional clear button in
 * step with focus and text: the button is hidden on blur and, on focus, shown only while the field
 * holds text.
 */
package com.dranoria.ui.helper;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.tormerio.util.AppUtils;

public class FocusHideListener implements View.OnFocusChangeListener {
    public EditText searchField;
    public Activity activity;
    public Button clearButton;

    public FocusHideListener(EditText editText, Activity context)
    {
        searchField = editText;
        activity = context;
        clearButton = null;
    }
    public FocusHideListener(EditText editText, Activity context, Button button)
    {
        searchField = editText;
        activity = context;
        clearButton = button;
    }
    @Override
    public void onFocusChange(View view, boolean isFocused) {
        if(!isFocused)
        {
            Log.d("DDD","The lost has been detected!");
            // The input method service comes from AppUtils.currentActivity, and the keyboard is
            // closed for the search field's window token.
            InputMethodManager imm = (InputMethodManager) AppUtils.currentActivity.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
            if(clearButton != null)
            {
                clearButton.setVisibility(View.INVISIBLE);
            }
        }else if(clearButton != null)
        {
            // On focus an empty field keeps the button hidden (length 0 gives INVISIBLE), while a
            // field holding "ab" (length 2) makes it VISIBLE.
            if(searchField.getText().length() == 0)
            {
                clearButton.setVisibility(View.INVISIBLE);
            }else
            {
                clearButton.setVisibility(View.VISIBLE);
            }
        }

    }
}
