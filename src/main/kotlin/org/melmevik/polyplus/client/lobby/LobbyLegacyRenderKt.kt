package org.melmevik.polyplus.client.lobby
