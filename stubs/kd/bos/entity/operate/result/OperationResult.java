/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * What an operation did: its failure, errors and warnings.
 */
public class OperationResult {

    private final List<IOperateInfo> infos = new ArrayList<>();
    private String message;

    public boolean isSuccess() {
        return message == null && infos.stream().noneMatch(i -> "Error".equals(i.getLevel()));
    }

    /** The failure message, else the error messages joined. */
    public String getMessage() {
        return message != null ? message : infos.stream().filter(i -> "Error".equals(i.getLevel()))
                .map(IOperateInfo::getMessage).collect(Collectors.joining("; "));
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The errors and warnings, each with its bill. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return infos;
    }

    public void addInfo(Object pkValue, String message, String level) {
        infos.add(new IOperateInfo() {
            @Override
            public Object getPkValue() {
                return pkValue;
            }

            @Override
            public String getMessage() {
                return message;
            }

            @Override
            public String getLevel() {
                return level;
            }
        });
    }
}
