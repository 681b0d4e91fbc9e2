/*
 * Static helpers for Android text fields and strings, each used on its own: a hint that disappears
 * while the field has text, an emptiness check, switching a field between editable and read-only,
 * turning null or "null" into an empty string, and tinting a view's background by focus. The
 * editability toggle keeps state in the view's tag, so a field must be made read-only before it
 * can be made editable again, and its tag must not be used for anything else.
 */
package ar.com.mitedor.frontend_android.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ar.com.mitedor.frontend_android.R;

public class TextInputUtils {


    /**
     * Sets the hint now and, on every text change, clears it while the field holds text and
     * restores it once the field is empty again.
     */
    public static void setHintListener(final EditText et, final String hint){

        et.setHint(hint);
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length()!=0)
                    et.setHint("");
                else
                    et.setHint(hint);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public static boolean isEmpty(TextView v){
        return v.getText().toString().equals("");

    }

    /**
     * Passing false moves the current key listener into the tag and removes it, so typing stops.
     * Passing true puts back whatever listener the tag holds.
     */
    public static void setEditable(EditText editText, Boolean bool) {
        if (bool){
            editText.setKeyListener((KeyListener) editText.getTag());
        } else {
            // Skipped when the field is already read-only, so a second disable does not overwrite
            // the saved listener with null.
            if (editText.getKeyListener() != null) {
                editText.setTag(editText.getKeyListener());
                editText.setKeyListener(null);
            }
        }
    }

    public static String nullToString(String string){
        // Treats the literal text "null" like a missing value: both null and "null" give "".
        if(string!=null && !string.equals("null")){
            return string;
        }else{
            return "";
        }
    }

    /**
     * A null view is ignored. Otherwise the hint tint is applied at once, and a focus listener
     * then swaps between the accent tint on focus and the hint tint on blur. This listener
     * replaces any focus listener already set on the view.
     */
    public static void setBackgroundFocusColor(final View v, final Context context) {
        if (v != null) {
            v.getBackground().setColorFilter(context.getResources().getColor(R.color.hintColor),
                    PorterDuff.Mode.SRC_ATOP);
            v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                   if(hasFocus){
                        v.getBackground().setColorFilter(context.getResources().getColor(R.color.accentColor),
                                PorterDuff.Mode.SRC_ATOP);
                    }else{
                        v.getBackground().setColorFilter(context.getResources().getColor(R.color.hintColor),
                                PorterDuff.Mode.SRC_ATOP);
                    }
                }
            });
        }

    }
}
