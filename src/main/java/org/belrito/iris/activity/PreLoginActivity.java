package org.belrito.iris.activity;

/** The access-code screen. */
public class PreLoginActivity extends BaseActivity {
}
