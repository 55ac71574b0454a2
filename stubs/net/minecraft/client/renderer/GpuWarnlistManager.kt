// Stand-in for Minecraft's GPU warn list (host class, not rebuilt): there is no GPU here to match
// against the list, so no renderer, vendor or version is warned about; the warning is shown only
// once showWarning() asks for it, until it is dismissed or reset.
package net.minecraft.client.renderer

class GpuWarnlistManager {
    private var showing = false

    fun showWarning() {
        showing = true
    }

    fun resetWarnings() {
        showing = false
    }

    fun dismissWarning() {
        showing = false
    }

    fun isShowingWarning(): Boolean = showing

    fun getRendererWarnings(): String? = null

    fun getVendorWarnings(): String? = null

    fun getVersionWarnings(): String? = null

    /** Intermediary names. */
    fun method_30143() = resetWarnings()
    fun method_30139() = dismissWarning()
    fun method_30141(): Boolean = isShowingWarning()
    fun method_30060(): String? = getRendererWarnings()
    fun method_30063(): String? = getVendorWarnings()
    fun method_30062(): String? = getVersionWarnings()
}
