/* Replacement of the treasury base library (not served by any registry): only what this module calls. */
package kd.tmc.fbp.service.ebservice.bean;

import java.util.Date;
import java.util.List;

import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;

/**
 * The status of a bank payment to sync to the bills it came from.
 */
public class SyncStatusInfo {

    private boolean commitBe;
    private Date commitBeTime;
    private Long bankBillId;
    private String bankPayStatus;
    private Long payBillId;
    private EBResultStatusCode statusCode;
    private String entityType;
    private List<SyncStatusDetail> detailList;
    private String bankCheckFlag;

    public boolean isCommitBe() {
        return commitBe;
    }

    public void setCommitBe(boolean commitBe) {
        this.commitBe = commitBe;
    }

    public Date getCommitBeTime() {
        return commitBeTime;
    }

    public void setCommitBeTime(Date commitBeTime) {
        this.commitBeTime = commitBeTime;
    }

    public Long getBankBillId() {
        return bankBillId;
    }

    public void setBankBillId(Long bankBillId) {
        this.bankBillId = bankBillId;
    }

    public String getBankPayStatus() {
        return bankPayStatus;
    }

    public void setBankPayStatus(String bankPayStatus) {
        this.bankPayStatus = bankPayStatus;
    }

    public Long getPayBillId() {
        return payBillId;
    }

    public void setPayBillId(Long payBillId) {
        this.payBillId = payBillId;
    }

    public EBResultStatusCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(EBResultStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public List<SyncStatusDetail> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<SyncStatusDetail> detailList) {
        this.detailList = detailList;
    }

    public String getBankCheckFlag() {
        return bankCheckFlag;
    }

    public void setBankCheckFlag(String bankCheckFlag) {
        this.bankCheckFlag = bankCheckFlag;
    }
}
