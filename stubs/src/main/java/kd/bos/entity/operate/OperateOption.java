/** Stand-in of the platform class kd.bos.entity.operate.OperateOption: the string variables handed to an operation and its plug-ins. */
package kd.bos.entity.operate;

import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption {

    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }

    public String getVariableValue(String name, String defaultValue) {
        String value = variables.get(name);
        return value == null ? defaultValue : value;
    }

    /** The variables themselves (changes show in the option). */
    public Map<String, String> getVariables() {
        return variables;
    }
}
