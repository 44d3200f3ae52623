/*
 * Shows short-duration toasts from a string or a string resource; showPleaseWait uses the
 * please_wait resource.
 */
package com.elvaza.Stellio.Utils;

import android.content.Context;
import android.widget.Toast;

import com.elvaza.Stellio.R;

public final class ToastUtils {

    public static void showToast(String messageStr, Context context) {
        // Each call creates and shows a new toast, and earlier toasts are not cancelled.
        Toast toast = Toast.makeText(context, messageStr, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showToast(int messageRes, Context context) {
        Toast toast = Toast.makeText(context, messageRes, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showPleaseWait(Context context) {
        showToast(R.string.please_wait, context);
    }
}
