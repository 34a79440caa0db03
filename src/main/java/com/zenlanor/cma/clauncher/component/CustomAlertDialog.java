/*
 * Alert dialog whose title, message, cancel and confirm buttons come from the custom_alert_dialog
 * layout. create builds an instance in the common dialog style, sizes it to 90% of the screen
 * width and keeps it in a static field. The public constructor uses the default theme and leaves
 * the width unchanged. The setters look up views by id, so they work only after the layout is set,
 * which both paths do before returning.
 */
package com.zenlanor.cma.clauncher.component;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zenlanor.cma.clauncher.common.Util;
import com.zenlanor.cma.clauncher.theme.R;

public class CustomAlertDialog extends Dialog {

    private Context mContext;
    /**
     * Holds the dialog from the latest create call; each call overwrites it.
     */
    private static CustomAlertDialog sAlertDialog;
    private static final float SCALE = 0.9f; // the default scale of the window
                                             // width

    public CustomAlertDialog(Context context) {
        super(context);
        mContext = context;
        setContentView(R.layout.custom_alert_dialog);
    }

    /**
     * Sets no content view; create supplies the layout right after construction.
     */
    private CustomAlertDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
    }

    public static CustomAlertDialog create(Context context) {
        sAlertDialog = new CustomAlertDialog(context, R.style.Common_Dialog_Style);
        sAlertDialog.setContentView(R.layout.custom_alert_dialog);

        /* set the dialog width */
        int deviceWidth = Util.getScreenWidth(context);
        Window dialogWindow = sAlertDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // On a 1080-pixel-wide screen this gives (int) (1080 * 0.9) = 972 pixels.
        lp.width = (int) (deviceWidth * SCALE);
        dialogWindow.setAttributes(lp);

        return sAlertDialog;
    }

    public void setMessage(String msg) {
        TextView tv = findViewById(R.id.alert_dialog_message);
        tv.setText(msg);
    }

    public void setMessage(int resId) {
        String msg = mContext.getString(resId);
        setMessage(msg);
    }

    public void setTitle(String title) {
        TextView tv = findViewById(R.id.alert_dialog_title);
        tv.setText(title);
    }

    /**
     * Overrides Dialog.setTitle(int) so a resource title goes into the layout's title TextView
     * instead of the window title bar.
     */
    @Override
    public void setTitle(int resId) {
        String title = mContext.getString(resId);
        setTitle(title);
    }

    /**
     * Replaces any earlier listener on the cancel button. Clicking does not dismiss the dialog by
     * itself, so the listener must call dismiss if the dialog should close.
     */
    public void setOnCancelClick(View.OnClickListener clickListener) {
        Button cancelBtn = findViewById(R.id.dialog_cancel);
        cancelBtn.setOnClickListener(clickListener);
    }

    /**
     * Same as setOnCancelClick, but for the confirm button.
     */
    public void setOnConfirmClick(View.OnClickListener clickListener) {
        Button confirmBtn = findViewById(R.id.dialog_confirm);
        confirmBtn.setOnClickListener(clickListener);
    }

}
