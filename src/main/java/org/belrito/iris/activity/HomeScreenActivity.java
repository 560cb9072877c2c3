package org.belrito.iris.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.belrito.android.common.auth.LoginLauncher;
import com.multimedia.connect.R;

import org.belrito.iris.core.SessionManager;
import org.belrito.iris.fragments.HubCallSettingsFragment;
import org.belrito.iris.http.ConfigManager;
import org.belrito.iris.session.SessionController;
import org.belrito.iris.util.PhoneUtil;
import org.belrito.iris.util.SavedContactsSyncer;
import org.belrito.iris.util.SessionNavigator;

/**
 * The launcher. Without a session, or when logout sends it back, it launches the login; the
 * login's answer starts the session, and once the configuration is loaded the home runs.
 */
public class HomeScreenActivity extends BaseActivity {
    private int contactSyncState;
    private boolean activityDestroyed;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);
        Intent intent = getIntent();
        if (intent.getStringExtra("launch_bwks") != null) {
            PhoneUtil.putString("bwks", intent.getStringExtra("launch_bwks"));
        }
        if (SessionManager.getInstance().getLoggedInUser() == null || intent.getBooleanExtra("launch_login", false)
                || "action_logout".equals(intent.getAction())) {
            SessionNavigator.launchLogin(this);
        } else {
            loadConfigAndShowHome();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LoginLauncher.REQUEST_LOGIN && resultCode == RESULT_OK && data != null) {
            String userId = data.getStringExtra(LoginLauncher.EXTRA_USER_ID);
            SessionController.getInstance().startSession(userId, data.getStringExtra(LoginLauncher.EXTRA_LOGIN_TOKEN));
            PhoneUtil.putString("uName", userId);
            loadConfigAndShowHome();
        }
    }

    private void loadConfigAndShowHome() {
        SessionNavigator.showLoadingDialog(this);
        ConfigManager.getInstance().loadConfig(() -> {
            SessionNavigator.hideLoadingDialog(this);
            if (ConfigManager.getInstance().getConfigDetails() != null) {
                new SavedContactsSyncer(this).syncSavedContacts();
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, new HubCallSettingsFragment(), HubCallSettingsFragment.TAG).commit();
            }
        });
    }

    @Override
    protected void onDestroy() {
        activityDestroyed = true;
        super.onDestroy();
    }

    public int getContactSyncState() {
        return contactSyncState;
    }

    public void setContactSyncState(int contactSyncState) {
        this.contactSyncState = contactSyncState;
    }

    public boolean isActivityDestroyed() {
        return activityDestroyed;
    }

    public void setNavigationButton(boolean visible, View.OnClickListener listener, int iconRes) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (visible) {
            toolbar.setNavigationIcon(iconRes);
            toolbar.setNavigationOnClickListener(listener);
        } else {
            toolbar.setNavigationIcon(null);
        }
    }
}
