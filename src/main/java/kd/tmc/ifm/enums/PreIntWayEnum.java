/*
 * Single accrual method code, comparable with the string SettleIntWriteOffHelper.getPreIntWay
 * reads.
 */
package kd.tmc.ifm.enums;

/**
 * 结算中心预提方法：全额冲销法
 */
public enum PreIntWayEnum {
    QECXF("qecxf");

    private final String value;

    PreIntWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
