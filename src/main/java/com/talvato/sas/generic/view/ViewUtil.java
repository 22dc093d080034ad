/*
 * Static helpers for brief on-screen feedback: short toasts, bottom-aligned unless another gravity
 * is given, and alert dialogs carrying a message. buildAlert returns the builder so callers can
 * add their own buttons, while showAlert adds a single OK button with no listener and shows the
 * dialog.
 */
package com.talvato.sas.generic.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ViewUtil
{
    public static void showToast (final Context context, final String message)
    {
        showToast (context, message, Gravity.BOTTOM);
    }

    public static void showToast (final Context context, final String message,
        final int gravity)
    {
        Toast toast = Toast.makeText (context, message, Toast.LENGTH_SHORT);
        // Zero offsets place the toast flush against the chosen gravity.
        toast.setGravity (gravity, 0, 0);
        toast.show ();
    }

    public static void showAlert (final Context context, final String message)
    {
        buildAlert (context, message)
            .setPositiveButton("OK", null)
            .show();
    }

    public static AlertDialog.Builder buildAlert (
        final Context context, final String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder (context);
        builder.setMessage (message);

        return builder;
    }

    private ViewUtil ()
    {
        // forbidden
    }
}
