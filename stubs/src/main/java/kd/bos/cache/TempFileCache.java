/* Stand-in for the host platform's temp-file cache: a file saved under tempfile/ of the data folder; its url is that path. */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import kd.bos.host.DataStore;

public class TempFileCache {

    public String saveAsUrl(String name, InputStream in, int timeout) {
        String url = "tempfile/" + name;
        try {
            Path file = DataStore.get().getFolder().resolve(url);
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }
}
