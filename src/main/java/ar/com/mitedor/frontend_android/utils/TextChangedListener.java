/*
 * Adapts TextWatcher so subclasses implement one method that receives the watched EditText along
 * with its new text, while the other two callbacks do nothing.
 */
package ar.com.mitedor.frontend_android.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

abstract public class TextChangedListener<T extends EditText> implements TextWatcher {

    private T target;

    public TextChangedListener(T target) {
        this.target = target;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Calls the two-argument overload, passing the field this listener was built for.
        this.onTextChanged(target, s);
    }

    public abstract void onTextChanged(T target, Editable s);
}
