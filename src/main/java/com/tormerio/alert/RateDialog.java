/*
 * Builds its whole layout in code: a padded vertical LinearLayout with a large title, a body and a
 * full-width button for each action. Each button's tag holds its index in the Actions list, and
 * the shared click handler reads it back to find the action map.
 */
package com.tormerio.alert;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * The rate alert in the app's own look (used when the config's CustomUISupportedVersion reaches the
 * device's API level): the localized Title and Body of the alert map and one button per entry of its
 * Actions, stacked; a tap performs the action like AlertDialogView's buttons and closes the dialog.
 */
public class RateDialog extends Dialog implements View.OnClickListener
{
    /**
     * This is null when the alert map has no Actions entry; the dialog then shows no buttons.
     */
    private final List actions;

    public RateDialog(Context context, Map alertData, AlertHost managerObject)
    {
        super(context);
        // The window feature must be requested before setContentView at the end of the
        // constructor; Android rejects it once content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The back key cannot close the dialog, so only an action button does.
        setCancelable(false);
        actions = (List) alertData.get("Actions");

        // Converts 16 dp to pixels, for example 32 px at density 2.0. The body uses half of this
        // above and below itself.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(context);
        title.setTextSize(20);
        title.setText(AlertManager.getLocalizedValue(alertData, "Title"));
        content.addView(title);

        TextView body = new TextView(context);
        body.setPadding(0, pad / 2, 0, pad / 2);
        body.setText(AlertManager.getLocalizedValue(alertData, "Body"));
        content.addView(body);

        for (int i = 0; actions != null && i < actions.size(); i++)
        {
            Button button = new Button(context);
            button.setText(AlertManager.getLocalizedValue((Map) actions.get(i), "Text"));
            button.setTag(i);
            button.setOnClickListener(this);
            content.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        setContentView(content);
    }

    @Override
    public void onClick(View v)
    {
        // The tag was stored as an Integer index, so it unboxes straight back to the position in
        // actions.
        Map theAction = (Map) actions.get((Integer) v.getTag());
        // The dialog is dismissed before the action runs.
        dismiss();
        AlertDialogView.performAction(theAction);
    }
}
