// Stand-in for Picture Mode's state (another mod, not served): a fresh one holds picture mode's defaults,
// which nothing here reads.
package mod.icanttellyou.picturemode.client

class PictureModeState
