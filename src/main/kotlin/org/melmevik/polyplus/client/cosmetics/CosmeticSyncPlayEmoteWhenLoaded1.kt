package org.melmevik.polyplus.client.cosmetics
