package com.brareno.ui.activity;

import android.app.Activity;

/**
 * The base of the PP library's screens.
 */
public class PPBaseActivity extends Activity {
}
