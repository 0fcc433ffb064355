package com.velderex.ConferenceApp.Models;

import java.io.File;
import java.io.Serializable;

/**
 * A file picked to be sent with a message; the file is a local copy that is deleted once sent.
 */
public class ConversationAttachment implements Serializable {
    private final File file;
    private final String filename;
    private final String extension;

    /**
     * @param extension With its leading dot, such as ".pdf"; empty when the name has none.
     */
    public ConversationAttachment(File file, String filename, String extension) {
        this.file = file;
        this.filename = filename;
        this.extension = extension;
    }

    public File getFile() {
        return file;
    }

    public String getFilename() {
        return filename;
    }

    public String getExtension() {
        return extension;
    }
}
