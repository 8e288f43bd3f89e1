/*
 * Shared listener for rating-dialog dismissal whose handler does nothing.
 */
package com.draletro.torch.activity;

import com.draletro.torch.dialog.RatingDialogFragment;

final class EmptyRateCallback implements RatingDialogFragment.RatingDismissListener {
    public static final EmptyRateCallback INSTANCE = new EmptyRateCallback();

    EmptyRateCallback() {
    }

    @Override
    public final void onDismissed() {
    }
}
