package com.net.timaia;

import android.app.Activity;

/**
 * The main screen that the notification opens in multi-radio mode.
 */
public class XMultiRadioMainActivity extends Activity {
}
