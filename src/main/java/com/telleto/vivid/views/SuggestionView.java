/*
 * Builds the address bar in code as a horizontal row: the search button, then a single-line text
 * field with a Go action. Callers reach the field and the button directly through the getters.
 */
package com.telleto.vivid.views;

import android.content.Context;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * The address bar: a one-line address field and its search button, which shows the site icon.
 */
public class SuggestionView extends LinearLayout {
    final EditText field;
    final ImageButton searchButton;

    public SuggestionView(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        searchButton = new ImageButton(context);
        searchButton.setContentDescription("Go");
        field = new EditText(context);
        field.setSingleLine(true);
        field.setImeOptions(EditorInfo.IME_ACTION_GO);
        // The button is added first, so it sits left of the field at its natural size.
        addView(searchButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Zero width with weight 1 lets the field take all the width the button leaves.
        addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setText(String text) {
        field.setText(text);
    }

    public String getText() {
        // Returns a String copy of the field's current text.
        return field.getText().toString();
    }

    public EditText getField() {
        return field;
    }

    public ImageButton getSearchButton() {
        return searchButton;
    }
}
