// Stand-in for the XSI library's request failure.
package com.belrito.android.xsilibrary.exception;

public class XsiException extends Exception {
    public XsiException(String message) {
        super(message);
    }
}
