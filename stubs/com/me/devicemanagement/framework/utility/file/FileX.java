// Stand-in for the host framework's file helper: a java.io.File with read/write of text, properties and JSON.
package com.me.devicemanagement.framework.utility.file;

import com.me.devicemanagement.framework.utility.properties.Propertiex;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileX {

    private final File file;

    public FileX(String path) {
        this(new File(path));
    }

    public FileX(File file) {
        this.file = file;
    }

    public boolean exists() {
        return file.isFile();
    }

    public FileX requiresExist() throws FileNotFoundException {
        if (!file.isFile()) {
            throw new FileNotFoundException("File not found : " + file.getAbsolutePath());
        }
        return this;
    }

    /** Creates the file (and its folders) empty when absent; returns true when it was created. */
    public boolean createNewFile() throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        return file.createNewFile();
    }

    public String read() throws IOException {
        return Files.readString(file.toPath(), StandardCharsets.UTF_8);
    }

    /** Overwrites the file with the text, creating its folders when needed. */
    public void write(String content) throws IOException {
        createNewFile();
        Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
    }

    /** Parses key=value lines (java.util.Properties format, UTF-8). */
    public Propertiex readAsProperties() throws IOException {
        Propertiex properties = new Propertiex();
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }

    public JSONObject readAsJSONObject() throws IOException {
        return new JSONObject(read());
    }

    /** Copies this file over the target, creating the target's folders when needed. */
    public boolean delete() {
        return file.delete();
    }

    public String getName() {
        return file.getName();
    }

    public String getPath() {
        return file.getPath();
    }

    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    public FolderX getParent() {
        return new FolderX(file.getAbsoluteFile().getParentFile());
    }

    public Path toPath() {
        return file.toPath();
    }

    public File toFile() {
        return file;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FileX && ((FileX) o).file.equals(file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    @Override
    public String toString() {
        return file.getPath();
    }
}
