package com.mirerex.objects;

import java.io.Serializable;

/**
 * Ringtone of an alarm: its title and the path (a content URI) it is played from.
 */
public class Song implements Serializable {

	private static final long serialVersionUID = 1L;
	private String name;
	private String path;

	public Song(String name, String path) {
		this.name = name;
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
