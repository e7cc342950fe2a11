// Stand-in for the game SDK's plug-in bus annotation (com.garvobex.onesdk): marks a method that receives events of one class.
package com.garvobex.onesdk.oneplugin.bus.annotation

import kotlin.reflect.KClass

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Subscribe(val event: KClass<*>)
