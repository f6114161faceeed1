package com.pelbevia.client.message;

import java.io.File;

/**
 * A message whose payload is a local file.
 */
public class FileMessage extends Message {
    private static final long serialVersionUID = -3126440513384425406L;

    private File file;

    public FileMessage(String topic, File file) {
        // The body is an empty array, not null, so body-length sums count it as 0.
        super(topic, new byte[0]);
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
