/* Stand-in for the host platform's file service: files under the data folder, by their path there. */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import kd.bos.host.DataStore;

public class FileService {

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stores the content under the path and returns the path. */
    public String upload(String path, InputStream in) {
        try {
            Path file = file(path);
            Files.createDirectories(file.getParent());
            Files.copy(in, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }

    private static Path file(String path) {
        return DataStore.get().getFolder().resolve(path.startsWith("/") ? path.substring(1) : path);
    }
}
