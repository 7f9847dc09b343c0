// Stand-in for Qt 5's Android runtime activity, the host that loads the app's native part; it is
// not rebuilt here. A plain Activity, so that CaspBleClient can start and run its Java side.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
