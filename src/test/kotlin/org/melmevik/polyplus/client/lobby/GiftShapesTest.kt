/*
 * Checks PropGeometryParser's reading of a bone-based model JSON and the measurements GiftShapes
 * takes from it. parse turns a JSON string into the parser's input object. The tests cover texture
 * sizes, bone order following parents, dropping bones caught in a parent cycle, and a zero-height
 * model giving no shape.
 */
package org.melmevik.polyplus.client.lobby

import com.google.gson.JsonParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class GiftShapesTest {
    private fun parse(json: String) = PropGeometryParser.parse(JsonParser.parseString(json).asJsonObject)

    @Test
    fun `a gift model is measured from its bones, the lid and bow found by name`() {
        val geometry = parse(
            """{"format_version":"1.12.0","minecraft:geometry":[{"description":{"texture_width":32},
              "bones":[
                {"name":"box","pivot":[0,0,0],"cubes":[{"origin":[-8,0,-4],"size":[16,12,8]}]},
                {"name":"lid","parent":"box","pivot":[0,12,0],"cubes":[{"origin":[-8,12,-4],"size":[16,4,8]}]},
                {"name":"bow","parent":"lid","pivot":[0,16,0],"cubes":[{"origin":[-2,16,-2],"size":[4,4,4]}]}
              ]}]}""",
        )
        assertEquals(32, geometry.textureWidth)
        // With no texture_height in the JSON, the parser reports 64.
        assertEquals(64, geometry.textureHeight)
        // Each bone follows its parent: box, then lid, then bow.
        assertEquals(listOf("box", "lid", "bow"), geometry.order)

        // The expected values fit model units times 2.0/16: half width 8 gives 1.0, half depth 4
        // gives 0.5, the bow's top at 20 gives a height and tip of 2.5, and the lid cube's middle
        // at 14 gives 1.75.
        val shape = GiftShapes.of(geometry, scale = 2.0)!!
        assertEquals(1.0, shape.halfX, 1e-9)
        assertEquals(0.5, shape.halfZ, 1e-9)
        assertEquals(2.5, shape.height, 1e-9)
        assertEquals(GiftPoint(0.0, 1.75, 0.0), shape.lid)
        assertEquals(GiftPoint(0.0, 2.5, 0.0), shape.tip)
    }

    @Test
    fun `bones in a parent cycle are left out of the order, and a flat model has no shape`() {
        val geometry = parse(
            """{"bones":[{"name":"a","parent":"b"},{"name":"b","parent":"a"},
              {"name":"floor","cubes":[{"origin":[0,0,0],"size":[4,0,4]}]}]}""",
        )
        // a and b name each other as parent, so neither reaches a root and both are left out.
        assertEquals(listOf("floor"), geometry.order)
        // The floor cube has size 0 in y, so the model is flat and GiftShapes returns null at its
        // default scale.
        assertNull(GiftShapes.of(geometry))
    }
}
