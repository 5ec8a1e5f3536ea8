// Stand-in for the activity that the game engine's messaging plug-in provides and no registry
// serves: an empty Activity, so that a tap on the notification has a class to open.
package com.google.firebase;

import android.app.Activity;

public class MessagingUnityPlayerActivity extends Activity {
}
