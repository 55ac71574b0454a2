// Stand-in for the Essential mod's account-switch event (another mod, not served): the session the
// game switched to.
package gg.essential.event.client

import gg.essential.util.USession

class ReAuthEvent(val session: USession)
