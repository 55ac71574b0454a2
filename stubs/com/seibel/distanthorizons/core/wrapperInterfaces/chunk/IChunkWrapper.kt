// Stand-in for Distant Horizons' wrapper of a game chunk (another mod, not served): the chunk wrapped.
package com.seibel.distanthorizons.core.wrapperInterfaces.chunk

import com.seibel.distanthorizons.api.interfaces.IDhApiUnsafeWrapper

interface IChunkWrapper : IDhApiUnsafeWrapper
