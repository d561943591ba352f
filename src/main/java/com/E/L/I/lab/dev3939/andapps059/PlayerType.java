package com.E.L.I.lab.dev3939.andapps059;

// How a track is played: the screens stream theirs from its address.
enum PlayerType {
	STREAM
}
