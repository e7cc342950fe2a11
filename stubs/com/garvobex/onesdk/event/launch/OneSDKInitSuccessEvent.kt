// Stand-in for the game SDK's event (com.garvobex.onesdk): posted once the SDK has initialised.
package com.garvobex.onesdk.event.launch

import android.content.Context

class OneSDKInitSuccessEvent(val context: Context)
