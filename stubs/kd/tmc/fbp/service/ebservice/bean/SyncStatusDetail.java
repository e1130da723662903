/* Replacement of the treasury base library (not served by any registry): only what this module calls. */
package kd.tmc.fbp.service.ebservice.bean;

/**
 * One detail of a bank payment status sync.
 */
public class SyncStatusDetail {

    private String bankDetailSeqId;
    private String ebStatusMsg;

    public String getBankDetailSeqId() {
        return bankDetailSeqId;
    }

    public void setBankDetailSeqId(String bankDetailSeqId) {
        this.bankDetailSeqId = bankDetailSeqId;
    }

    public String getEbStatusMsg() {
        return ebStatusMsg;
    }

    public void setEbStatusMsg(String ebStatusMsg) {
        this.ebStatusMsg = ebStatusMsg;
    }
}
