// Stand-in for the game SDK's plug-in entry point (com.garvobex.onesdk): a plug-in hands the bus its subscribers.
package com.garvobex.onesdk.oneplugin.bus.register

interface IRegister {
    fun getSubscribers(): List<Any>
}
