/*
 * Rating dialog dismiss listener that does nothing when the dialog closes.
 */
package com.draletro.torch.activity

import com.draletro.torch.dialog.RatingDialogFragment

internal object NoOpRateCallback : RatingDialogFragment.RatingDismissListener {
    override fun onDismissed() {
    }
}
