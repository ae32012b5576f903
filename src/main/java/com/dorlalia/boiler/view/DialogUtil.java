/*
 * Builds the app's modal loading dialog from a shared layout, with a spinning image and a message
 * and with the layout's cancel control hidden.
 */
package com.dorlalia.boiler.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.dorlalia.boiler.R;

public class DialogUtil {

    /** A loading dialog with the text that the user cannot cancel. */
    public static Dialog createLoadingDialog(Context context, String msg) {
        View view = LayoutInflater.from(context).inflate(R.layout.loading_dialog_with_cancle, null);
        ((TextView) view.findViewById(R.id.tipTextView)).setText(msg);
        // Hiding the cancel control and turning off cancelling means only code can dismiss the
        // dialog.
        view.findViewById(R.id.cancle).setVisibility(View.GONE);
        view.findViewById(R.id.img).startAnimation(
                AnimationUtils.loadAnimation(context, R.anim.loading_animation));
        Dialog dialog = new Dialog(context, R.style.loading_dialog);
        dialog.setCancelable(false);
        dialog.setContentView(view);
        return dialog;
    }
}
