// Stand-in for the game SDK's event (com.garvobex.onesdk): the player's role levelled up.
package com.garvobex.onesdk.event.role

class OnUpgradeRoleEvent(val roleLevel: Int, val roleInfoMap: Map<String, String>?)
