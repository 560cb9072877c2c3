package org.belrito.iris.activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

public class BaseActivity extends AppCompatActivity {
    private final DialogManager dialogManager = new DialogManager();

    public DialogManager getDialogManager() {
        return dialogManager;
    }

    public class DialogManager {
        public void show(DialogFragment dialogFragment, String tag) {
            dialogFragment.show(getSupportFragmentManager(), tag);
        }
    }
}
