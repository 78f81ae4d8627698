// Stand-in for the host framework's folder helper: a java.io.File directory with chainable navigation.
package com.me.devicemanagement.framework.utility.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class FolderX {

    private final File folder;

    public FolderX(String path) {
        this(new File(path));
    }

    public FolderX(File folder) {
        this.folder = folder;
    }

    /**
     * The server home: system property "server.home" (default "server_home", relative to the
     * working directory), read at each call.
     */
    public static FolderX SERVER_HOME() {
        return new FolderX(System.getProperty("server.home", "server_home"));
    }

    public FolderX cd(String child) {
        return new FolderX(new File(folder, child));
    }

    public FileX file(String child) {
        return new FileX(new File(folder, child));
    }

    public boolean exists() {
        return folder.isDirectory();
    }

    /** Creates the folder and its parents when absent; whether that worked shows in requiresExist. */
    public FolderX mkdirIfNotExist() {
        if (!folder.isDirectory()) {
            folder.mkdirs();
        }
        return this;
    }

    public FolderX requiresExist() throws FileNotFoundException {
        if (!folder.isDirectory()) {
            throw new FileNotFoundException("Folder not found : " + folder.getAbsolutePath());
        }
        return this;
    }

    /** The files directly inside this folder (no sub-folders), sorted by name; empty when absent. */
    public List<FileX> files() {
        File[] children = folder.listFiles(File::isFile);
        return children == null ? List.of() : Arrays.stream(children).sorted().map(FileX::new).collect(Collectors.toList());
    }

    public String getPath() {
        return folder.getPath();
    }

    public Path toPath() {
        return folder.toPath();
    }

    public File toFile() {
        return folder;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FolderX && ((FolderX) o).folder.equals(folder);
    }

    @Override
    public int hashCode() {
        return folder.hashCode();
    }

    @Override
    public String toString() {
        return folder.getPath();
    }
}
