/*
 * Stand-in for the VeldaNo host's post process modes (the host is not served by any registry):
 * LEGACY uploads the HLS written live, REGENERATE makes the HLS again from the recording.
 */
package com.veldano.media;

public enum PostProcessMode {

	LEGACY, REGENERATE

}
