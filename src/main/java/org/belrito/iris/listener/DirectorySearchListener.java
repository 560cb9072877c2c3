package org.belrito.iris.listener;

import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.model.DirectoryContact;

import java.util.ArrayList;

public interface DirectorySearchListener {
    void onSearchCompleted(ArrayList<DirectoryContact> contacts, String query);

    void onSearchCancelled(ArrayList<DirectoryContact> contacts, String query);

    void onSearchUpdated(ArrayList<DirectoryContact> contacts, String query, DirectoryType directoryType, int totalDirectoryEntry);

    void onSearchFailed(XsiException e);
}
