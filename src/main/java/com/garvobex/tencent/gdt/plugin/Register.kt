/*
 * Each call returns a one-element list holding a new Subscriber instance.
 */
package com.garvobex.tencent.gdt.plugin

import com.garvobex.onesdk.oneplugin.bus.register.IRegister

/**
 * Hands the bus one Subscriber whose annotated methods receive the SDK events.
 */
class Register : IRegister {
    override fun getSubscribers(): List<Any> {
        return listOf<Any>(Subscriber())
    }
}
