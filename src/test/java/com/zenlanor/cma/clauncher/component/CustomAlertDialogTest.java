/*
 * Checks CustomAlertDialog under Robolectric: that it shows its title and message in its own text
 * views and runs the cancel and confirm listeners it was given, and that separate dialogs, whether
 * built by create or by the constructor, keep separate message views.
 */
package com.zenlanor.cma.clauncher.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.zenlanor.cma.clauncher.theme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomAlertDialogTest {

    @Test
    public void showsTitleAndMessageAndRunsBothListeners() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        final List<String> clicks = new ArrayList<String>();
        CustomAlertDialog dialog = CustomAlertDialog.create(activity);
        dialog.setTitle("CLauncher");
        // The message is given as a string resource id, so the expected text is resolved through
        // the activity.
        dialog.setMessage(R.string.tip_need_download);
        dialog.setOnCancelClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks.add("cancel");
            }
        });
        dialog.setOnConfirmClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks.add("confirm");
            }
        });
        dialog.show();

        // The latest dialog has to be this one, showing that show() displayed it and not some
        // other dialog.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());
        assertEquals("CLauncher",
                ((TextView) dialog.findViewById(R.id.alert_dialog_title)).getText().toString());
        assertEquals(activity.getString(R.string.tip_need_download),
                ((TextView) dialog.findViewById(R.id.alert_dialog_message)).getText().toString());
        // Cancel is clicked before confirm, so the order [cancel, confirm] also shows each button
        // reaches its own listener rather than a shared one.
        dialog.findViewById(R.id.dialog_cancel).performClick();
        dialog.findViewById(R.id.dialog_confirm).performClick();
        assertEquals("[cancel, confirm]", clicks.toString());
    }

    @Test
    public void eachDialogSetsItsOwnViews() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Two dialogs from create and one from the constructor; if they shared views, each later
        // setMessage would overwrite the earlier text and all three would show the last message.
        CustomAlertDialog first = CustomAlertDialog.create(activity);
        CustomAlertDialog second = CustomAlertDialog.create(activity);
        CustomAlertDialog plain = new CustomAlertDialog(activity);
        first.setMessage("first");
        second.setMessage("second");
        plain.setMessage("plain");
        assertEquals("first", message(first));
        assertEquals("second", message(second));
        assertEquals("plain", message(plain));
    }

    /**
     * Reads the message text from the given dialog's own message view.
     */
    private static String message(CustomAlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.alert_dialog_message)).getText().toString();
    }
}
