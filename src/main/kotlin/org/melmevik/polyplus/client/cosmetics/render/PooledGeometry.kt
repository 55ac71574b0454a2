/*
 * Marker type adding nothing to SubmitNodeCollector.CustomGeometryRenderer's contract.
 */
package org.melmevik.polyplus.client.cosmetics.render

import net.minecraft.client.renderer.SubmitNodeCollector

interface PooledGeometry : SubmitNodeCollector.CustomGeometryRenderer
