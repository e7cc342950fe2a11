// Stand-in for the game SDK's event (com.garvobex.onesdk): a new account was registered.
package com.garvobex.onesdk.event.login

class RegisterEvent(val frameSdkVersion: String?)
