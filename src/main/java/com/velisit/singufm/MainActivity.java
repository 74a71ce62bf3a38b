package com.velisit.singufm;

import android.app.Activity;

/** The app's launcher activity; the beacon notifications open it. */
public class MainActivity extends Activity {
}
