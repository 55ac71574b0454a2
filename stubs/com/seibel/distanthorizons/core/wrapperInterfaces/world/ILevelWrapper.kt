// Stand-in for Distant Horizons' wrapper of a game level (another mod, not served): the level wrapped.
package com.seibel.distanthorizons.core.wrapperInterfaces.world

import com.seibel.distanthorizons.api.interfaces.IDhApiUnsafeWrapper

interface ILevelWrapper : IDhApiUnsafeWrapper
