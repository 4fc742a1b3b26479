/*
 * Lists the ways of playing remote tracks; streaming is the only one.
 */
package com.mivorio.dev378700.app435370;

/** How the screens play remote tracks. */
public enum PlayerType {
	STREAM
}
