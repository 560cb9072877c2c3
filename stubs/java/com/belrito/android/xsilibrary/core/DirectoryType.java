// Stand-in for the XSI library's directory types.
package com.belrito.android.xsilibrary.core;

public enum DirectoryType {
    ENTERPRISE, GROUP, PERSONAL
}
