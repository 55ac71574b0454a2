package org.melmevik.polyplus.client.gui.screens.packs
