/*
 * Declares an empty class with no annotation or members.
 */
package org.melmevik.polyplus.mixin.client;

public class MixinPanorama {
}
