package com.net.timaia;

import android.app.Activity;

/**
 * The main screen that the notification opens in single-radio mode.
 */
public class XSingleRadioMainActivity extends Activity {
}
