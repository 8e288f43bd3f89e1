/*
 * Shows a two-button alert dialog and reports its dismissal through a listener given to
 * showRatingDialog. Because the host activity, not the fragment, starts the store intent, the
 * result of the store visit goes to the activity's onActivityResult. Dismissal by either button,
 * or by any other means, reaches onDismiss.
 */
package com.draletro.torch.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.draletro.torch.color.AppUtils;
import com.superbright.flashlight.tool.torch.R;

/**
 * Asks the user to rate the app. Rate remembers the click and opens the app's store page from the
 * host activity with request code 0; later just closes. Either way the listener hears of the
 * dismissal.
 */
public class RatingDialogFragment extends DialogFragment {
    /**
     * Held only in this field, so it is not saved with the fragment's state; a fragment recreated
     * by the system has no listener.
     */
    private RatingDismissListener dismissListener;

    /**
     * The listener is stored before show, so it is in place for any dismissal; callers find the
     * fragment again by the tag "rating_dialog".
     */
    public void showRatingDialog(FragmentManager manager, RatingDismissListener listener) {
        dismissListener = listener;
        show(manager, "rating_dialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStorePage();
                    }
                })
                .setNegativeButton(R.string.rate_later, null)
                .create();
    }

    private void openStorePage() {
        Activity activity = getActivity();
        // Written before the launch, so the user counts as having clicked rate even when no
        // activity can open the intent and the exception below is swallowed.
        AppUtils.setBooleanPref(activity, "click_rate_us", true);
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName()));
        try {
            // Started on the activity with request code 0, so the result goes to the activity's
            // onActivityResult.
            activity.startActivityForResult(intent, 0);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Null when the fragment was shown with plain show() rather than showRatingDialog.
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }

    public interface RatingDismissListener {
        void onDismissed();
    }
}
