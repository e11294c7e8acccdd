package com.quaritix.activity;

import android.support.v4.app.FragmentActivity;

/**
 * 设置家人联系人
 */
public class SetfamilyContactActivity extends FragmentActivity {
}
