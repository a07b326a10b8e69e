/* Stand-in for the host platform's import logger: the messages of an import, by the row they belong to. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {

    private final List<String> messages = new ArrayList<>();

    public void log(int rowIndex, String message) {
        messages.add(rowIndex + ": " + message);
    }
}
