/*
 * Single product service category code, "deposit", exposed through getValue.
 */
package kd.tmc.ifm.enums;

/**
 * 产品服务类别
 */
public enum ServiceCategoryEnum {
    DEPOSIT("deposit");

    private final String value;

    ServiceCategoryEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
