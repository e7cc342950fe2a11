// Stand-in for the game SDK's event (com.garvobex.onesdk): a plug-in reports a call it made to its SDK.
package com.garvobex.onesdk.event.callback

class OnMethodInvokeEvent(val sdk: String, val title: String, val msg: String)
