/*
 * Stand-in for the VeldaNo host's media file types (the host is not served by any registry).
 */
package com.veldano.media;

public enum MediaFile {

	TYPE_PLAYLIST(".m3u8", "application/vnd.apple.mpegurl"), TYPE_SEGEMENT(".ts", "video/MP2T");

	public final String extension;

	public final String contentType;

	MediaFile(String extension, String contentType) {
		this.extension = extension;
		this.contentType = contentType;
	}

}
