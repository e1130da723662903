/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.dataentity.entity;

/**
 * A text held per locale.
 */
public interface ILocaleString {

    /** The text in the current locale (zh_CN). */
    String getLocaleValue();

    void setLocaleValue_zh_CN(String value);

    void setLocaleValue_zh_TW(String value);
}
