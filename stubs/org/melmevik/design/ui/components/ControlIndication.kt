// Stand-in: org.melmevik.design's ControlIndication is OneConfig's under another name.
package org.melmevik.design.ui.components

typealias ControlIndication = org.melmevik.oneconfig.api.ui.v1.components.ControlIndication
