package com.quaritix.activity;

import android.support.v4.app.FragmentActivity;

/**
 * 北斗主界面
 */
public class MainTabActivity extends FragmentActivity {
}
