package org.belrito.iris.fragments;

import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.multimedia.connect.R;

import org.belrito.iris.util.AppUtil;
import org.belrito.iris.util.SessionNavigator;

/** A screen shown in the activity's content frame under the activity's toolbar. */
public class BaseFragment extends Fragment implements ToolbarActions {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Toolbar toolbar() {
        return requireActivity().findViewById(R.id.toolbar);
    }

    /** Clears what a previous screen left on the toolbar. */
    protected void removeToolbar() {
        Toolbar toolbar = toolbar();
        toolbar.setTitle(null);
        toolbar.getMenu().clear();
        toolbar.setNavigationIcon(null);
        toolbar.setOnMenuItemClickListener(null);
    }

    /**
     * A null argument takes the default: the navigation button shown, in its own colour, closing
     * this screen, on the activity's toolbar.
     */
    protected void setupToolbar(String title, Boolean showNavigation, Integer navigationColorId,
                                View.OnClickListener navigationListener, Toolbar toolbar) {
        if (toolbar == null) {
            toolbar = toolbar();
        }
        toolbar.setTitle(title);
        populateToolbar(toolbar, this, item -> onMenuItemSelected(item));
        updateNavigationButton(showNavigation == null || showNavigation,
                navigationColorId == null ? 0 : navigationColorId,
                navigationListener == null ? v -> dismiss() : navigationListener);
    }

    protected void populateToolbar(Toolbar toolbar, ToolbarActions toolbarActions, Toolbar.OnMenuItemClickListener menuItemClickListener) {
    }

    protected boolean onMenuItemSelected(MenuItem item) {
        return false;
    }

    protected void updateNavigationButton(boolean visible, int colorId, View.OnClickListener onClickListener) {
    }

    /** The main menu's logout ends the session from any screen. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.logout) {
            SessionNavigator.logout(requireActivity(), AppUtil.serverUrl());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void runOnUiThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    @Override
    public void dismiss() {
        requireFragmentManager().beginTransaction().remove(this).commit();
    }
}
