// Stand-in for the game SDK's event (com.garvobex.onesdk): the player created a role.
package com.garvobex.onesdk.event.role

class OnCreateRoleEvent(val roleName: String?, val roleInfoMap: Map<String, String>?)
