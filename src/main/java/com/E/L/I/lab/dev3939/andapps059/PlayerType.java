package com.E.L.I.lab.dev3939.andapps059;

// How a track is played: streamed from its address, or from a downloaded copy.
enum PlayerType {
	STREAM, DOWNLOAD
}
