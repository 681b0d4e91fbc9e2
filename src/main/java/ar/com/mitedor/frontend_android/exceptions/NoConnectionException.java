/*
 * Throwable that keeps a Context so that printStackTrace, besides printing the trace, shows a
 * short toast with the connection_error string. With a null context, only the trace is printed.
 */
package ar.com.mitedor.frontend_android.exceptions;

import android.content.Context;
import android.widget.Toast;

import ar.com.mitedor.frontend_android.R;

public class NoConnectionException extends Throwable {

    private Context context;

    public NoConnectionException(Context context) {
        this.context = context;
    }

    @Override
    public void printStackTrace() {
        super.printStackTrace();

        if (context != null)
            Toast.makeText(context, context.getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
    }
}
