// Stand-in for the game SDK's event (com.garvobex.onesdk): a sign-in was verified.
package com.garvobex.onesdk.event.login

class LoginVerifiedSuccessEvent(val frameSdkVersion: String?, val userId: String?)
