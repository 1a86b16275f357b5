package com.meldatra.manager.font.ui.online;

import android.app.Activity;
import android.view.View;

/**
 * Opens MoreMenuDialog from a click.
 */
class OnlineFontListFragment$5
        implements android.view.View.OnClickListener {

    OnlineFontListFragment$5(OnlineFontListFragment fragment) {
        this$0 = fragment;
    }

    @Override
    public void onClick(View view) {
        Activity activity = this$0.getActivity();
        // There is no dialog if the fragment is detached, and none is shown while the activity is
        // finishing, which avoids a window error.
        if (activity == null) {
            return;
        } else {
            OnlineFontListFragment.MoreMenuDialog moreMenuDialog = this$0.new MoreMenuDialog(activity);
            if (!activity.isFinishing())
                moreMenuDialog.show();
            return;
        }
    }

    final OnlineFontListFragment this$0;
}
