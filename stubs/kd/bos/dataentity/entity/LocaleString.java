/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * The one implementation of {@link ILocaleString}; a plain string is its zh_CN text.
 */
public class LocaleString implements ILocaleString {

    private final Map<String, String> values = new HashMap<>();

    public LocaleString(String zhCN) {
        values.put("zh_CN", zhCN);
    }

    /** A copy with the same texts. */
    public LocaleString copy() {
        LocaleString copy = new LocaleString(null);
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public String getLocaleValue() {
        return values.get("zh_CN");
    }

    @Override
    public void setLocaleValue_zh_CN(String value) {
        values.put("zh_CN", value);
    }

    @Override
    public void setLocaleValue_zh_TW(String value) {
        values.put("zh_TW", value);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
