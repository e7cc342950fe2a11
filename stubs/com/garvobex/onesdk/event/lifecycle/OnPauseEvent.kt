// Stand-in for the game SDK's event (com.garvobex.onesdk): the game activity paused.
package com.garvobex.onesdk.event.lifecycle

import android.app.Activity

class OnPauseEvent(val activity: Activity)
