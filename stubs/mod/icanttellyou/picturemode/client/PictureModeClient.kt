// Stand-in for Picture Mode's client (another mod, not served): the state of picture mode, held while it
// has one (none until picture mode is entered).
package mod.icanttellyou.picturemode.client

object PictureModeClient {
    var state: PictureModeState? = null
}
