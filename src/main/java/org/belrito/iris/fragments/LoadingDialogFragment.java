package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/** A progress dialog; a loading one cannot be cancelled. */
public class LoadingDialogFragment extends DialogFragment implements ToolbarActions {
    public static final String TAG = "loading_dialog";
    public static final String ARG_IS_LOADING = "is_loading";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(!requireArguments().getBoolean(ARG_IS_LOADING));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return new ProgressBar(getContext());
    }
}
