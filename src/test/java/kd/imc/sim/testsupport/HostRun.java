package kd.imc.sim.testsupport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.host.Launcher;

/**
 * Runs the launcher on a data folder made by a test, the way the README's start command does.
 */
public final class HostRun {

    private final Path folder;
    private String output = "";
    private Launcher.Outcome outcome;

    public HostRun(Path folder) {
        this.folder = folder;
        write("settings", "{\"userId\": 1001, \"orgId\": 2001}");
    }

    /** Copies the data folder of a test scenario (src/test/resources/<scenario>) into the run's folder. */
    public HostRun copy(String scenario) {
        try {
            Path source = Path.of(HostRun.class.getClassLoader().getResource(scenario).toURI());
            try (java.util.stream.Stream<Path> files = Files.list(source)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Files.copy(file, folder.resolve(file.getFileName()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    public HostRun write(String entity, String json) {
        try {
            Files.write(folder.resolve(entity + ".json"), json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    public JSONArray read(String entity) throws IOException {
        Path file = folder.resolve(entity + ".json");
        return Files.exists(file) ? JSON.parseArray(Files.readString(file)) : new JSONArray();
    }

    /** Calls Class#method; the call's own exception is thrown as it is. */
    public Object call(String target, String... jsonArgs) throws Throwable {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            outcome = Launcher.run(folder, target, new PrintStream(bytes, true, StandardCharsets.UTF_8), jsonArgs);
            return outcome.getResult();
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            output = bytes.toString(StandardCharsets.UTF_8);
        }
    }

    /** A list plug-in's view over the form's entity with the rows selected. */
    public static String list(String form, long... ids) {
        StringBuilder selected = new StringBuilder();
        for (long id : ids) {
            selected.append(selected.length() == 0 ? "" : ",").append(id);
        }
        return "{\"form\":\"" + form + "\",\"selectedRows\":[" + selected + "]}";
    }

    public String output() {
        return output;
    }

    /** The last run: the instance called and the views it made. */
    public Launcher.Outcome outcome() {
        return outcome;
    }
}
