/*
 * Carries one journal entry between JournalBookHelper.createJournalInfo, which fills it from a
 * transaction bill's pay side, and JournalBookHelper.ifmBookJournal, which turns each instance
 * into one cas_bankjournal record. It has plain getters and setters, and no field is checked or
 * defaulted here.
 */
package kd.tmc.ifm.bean;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 日记账信息：一张单据在一个银行账户上记的一笔账（pay 为付出，否则为收入）
 */
public class JournalInfo {
    /**
     * Id of the source bill, stored on the journal as sourcebillid. JournalBookHelper later finds
     * and deletes the journal by this id.
     */
    private Long billId;
    private String entityName;
    private Long companyId;
    private Long accountBankId;
    private Long currencyId;
    /**
     * May stay null; ifmBookJournal books a null amount as zero.
     */
    private BigDecimal amount;
    /**
     * true sends the amount to the credit side and false to the debit side. It defaults to false,
     * so an info built without setPay is booked as income.
     */
    private boolean pay;
    private Date bookDate;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getAccountBankId() {
        return accountBankId;
    }

    public void setAccountBankId(Long accountBankId) {
        this.accountBankId = accountBankId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public boolean isPay() {
        return pay;
    }

    public void setPay(boolean pay) {
        this.pay = pay;
    }

    public Date getBookDate() {
        return bookDate;
    }

    public void setBookDate(Date bookDate) {
        this.bookDate = bookDate;
    }
}
