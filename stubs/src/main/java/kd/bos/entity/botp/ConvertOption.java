/* Stand-in for the host platform's conversion options: the variables the caller of a conversion hands in. */
package kd.bos.entity.botp;

import java.util.Map;

public class ConvertOption {

    private final Map<String, Object> variables;

    public ConvertOption(Map<String, Object> variables) {
        this.variables = variables;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }
}
