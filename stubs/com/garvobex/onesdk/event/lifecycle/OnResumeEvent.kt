// Stand-in for the game SDK's event (com.garvobex.onesdk): the game activity resumed.
package com.garvobex.onesdk.event.lifecycle

import android.app.Activity

class OnResumeEvent(val activity: Activity)
