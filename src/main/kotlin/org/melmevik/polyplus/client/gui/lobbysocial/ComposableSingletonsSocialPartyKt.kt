package org.melmevik.polyplus.client.gui.lobbysocial
