// Stand-in for the game SDK's plug-in bus (com.garvobex.onesdk): finds the plug-ins in the manifest and dispatches events to them.
package com.garvobex.onesdk.oneplugin.bus

import android.content.Context
import android.content.pm.PackageManager
import com.garvobex.onesdk.oneplugin.bus.annotation.Subscribe
import com.garvobex.onesdk.oneplugin.bus.register.IRegister
import java.util.concurrent.CopyOnWriteArrayList

object OnePluginBus {

    /** Value of a meta-data entry whose name is a plug-in's IRegister class. */
    const val REGISTER_META_VALUE = "OnePluginRegister"

    private val subscribers = CopyOnWriteArrayList<Any>()
    private val pluginSubscribers = HashMap<String, List<Any>>()

    /**
     * Loads every plug-in named in the app's manifest, one entry a plug-in:
     * <meta-data android:name="com.example.plugin.Register" android:value="OnePluginRegister"/>
     * A plug-in loaded again replaces the subscribers it gave before.
     */
    @Synchronized
    fun registerPlugins(context: Context) {
        val metaData = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData ?: return
        for (name in metaData.keySet()) {
            if (metaData.get(name) != REGISTER_META_VALUE) {
                continue
            }
            val register = Class.forName(name).getDeclaredConstructor().newInstance() as IRegister
            val given = register.getSubscribers()
            pluginSubscribers.put(name, given)?.let { subscribers.removeAll(it) }
            subscribers.addAll(given)
        }
    }

    fun register(subscriber: Any) {
        subscribers.add(subscriber)
    }

    /** Calls each registered method annotated @Subscribe(event = X::class) where the event is an X. */
    fun post(event: Any) {
        for (subscriber in subscribers) {
            for (method in subscriber.javaClass.methods) {
                val subscribe = method.getAnnotation(Subscribe::class.java) ?: continue
                if (subscribe.event.java.isInstance(event)) {
                    method.invoke(subscriber, event)
                }
            }
        }
    }
}
