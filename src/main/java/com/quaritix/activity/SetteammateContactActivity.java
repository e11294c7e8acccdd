package com.quaritix.activity;

import android.support.v4.app.FragmentActivity;

/**
 * 设置队友联系人
 */
public class SetteammateContactActivity extends FragmentActivity {
}
