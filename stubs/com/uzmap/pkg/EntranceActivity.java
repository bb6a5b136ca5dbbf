// Stand-in for the APICloud engine's start screen (com.uzmap.pkg.EntranceActivity): an empty Activity.
package com.uzmap.pkg;

import android.app.Activity;

public class EntranceActivity extends Activity {
}
