package org.melmevik.polyplus.client.ping
