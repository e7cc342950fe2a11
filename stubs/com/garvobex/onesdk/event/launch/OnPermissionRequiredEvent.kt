// Stand-in for the game SDK's event (com.garvobex.onesdk): posted when the SDK's permissions are to be asked.
package com.garvobex.onesdk.event.launch

import android.app.Activity

class OnPermissionRequiredEvent(val activity: Activity)
