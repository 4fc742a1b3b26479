package com.mivorio.dev378700.app435370;

/** Implemented by AudioCacheService; it declares nothing. */
public interface TrackInfoLoader {
}
