/*
 * A value holder: all four fields are final and set once in the constructor, so one item can be
 * handed to several listeners and threads unchanged.
 */
package com.solsario.pop;

/**
 * One track of a playlist: its title, the URL of its audio file (path), and the description and
 * type that the playlist's resource arrays give it.
 */
final class AudioItem {
    final String title;
    final String path;
    final String description;
    final String type;

    AudioItem(final String title, final String path, final String description, final String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
