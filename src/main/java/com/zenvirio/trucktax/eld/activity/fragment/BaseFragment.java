package com.zenvirio.trucktax.eld.activity.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * Base of the fragments whose dialogs and adapters (DialogController, DutyLogAdapter,
 * EditLogHandler) need the host activity, the attached state, string resources and a reload of
 * the event list after an edit was saved.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * The activity this fragment is attached to, or null before attach and after detach.
     */
    public Activity getHostActivity() {
        return getActivity();
    }

    /**
     * True while the fragment is added to its activity, so dialogs are only shown then.
     */
    public boolean isAttached() {
        return isAdded();
    }

    /**
     * The string resource with the given id, from the host's resources.
     */
    public String getStringResource(int resId) {
        return getString(resId);
    }

    /**
     * Reloads the events shown by this fragment, after an edit, split or delete was saved.
     */
    public abstract void refreshEvents();
}
