// Stand-in for the scanner screen of a zxing-based module (the camera is a device, not rebuilt here).
// The real screen finishes with RESULT_OK and the scanned text in the extra "text".
package com.google.zxing.client.android;

import android.app.Activity;

public class CaptureActivity extends Activity {
}
