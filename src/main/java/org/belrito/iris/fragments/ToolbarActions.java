package org.belrito.iris.fragments;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

public interface ToolbarActions {
    void dismiss();

    default void inflateMenu(Toolbar toolbar, int menuRes, Toolbar.OnMenuItemClickListener listener) {
        toolbar.inflateMenu(menuRes);
        toolbar.setOnMenuItemClickListener(listener);
    }

    default void setNavigationIcon(Toolbar toolbar, int iconRes, View.OnClickListener listener) {
        toolbar.setNavigationIcon(iconRes);
        toolbar.setNavigationOnClickListener(listener);
    }
}
