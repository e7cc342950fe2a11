// Stand-in for the game SDK's event (com.garvobex.onesdk): posted before the SDK initialises.
package com.garvobex.onesdk.event.launch

import android.app.Activity

class OneSDKWillInitEvent(val activity: Activity)
