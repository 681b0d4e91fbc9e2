// Stand-in for Google Places' AutocompleteActivity: the Places SDK (2.x) is not served here.
// Shows a text field; IME "done" returns a Place named and addressed by the typed text,
// without coordinates or address components.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.android.libraries.places.api.model.Place;

public class AutocompleteActivity extends Activity {
    public static final int RESULT_ERROR = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EditText search = new EditText(this);
        search.setSingleLine(true);
        search.setImeOptions(EditorInfo.IME_ACTION_DONE);
        search.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE) {
                return false;
            }
            String text = view.getText().toString();
            Intent data = new Intent().putExtra(Autocomplete.EXTRA_PLACE, new Place(text, text, null, null));
            setResult(RESULT_OK, data);
            finish();
            return true;
        });
        setContentView(search);
        search.requestFocus();
    }
}
