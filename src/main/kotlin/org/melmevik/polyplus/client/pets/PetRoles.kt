/*
 * A pair of boolean roles, asA and asB, for a pet.
 */
package org.melmevik.polyplus.client.pets

class PetRoles(val asA: Boolean, val asB: Boolean)
