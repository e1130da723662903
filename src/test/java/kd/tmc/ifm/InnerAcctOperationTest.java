/*
 * Runs the inner account operations preclose, close, unclose and update on ifm_inneracct. It
 * checks what they write to the account, its bank account and its interest object. Each test
 * starts from a normal inner account, a linked bank account of the member company, and an enabled
 * ifm_intobject whose intobject field holds the inner account's key. Messages are split by level
 * so blocking errors can be told from warnings. Close checks are switched on per company through
 * tmc_appparameter rows only where a test needs them.
 */
package kd.tmc.ifm;

import static kd.tmc.ifm.Fixture.load;
import static kd.tmc.ifm.Fixture.run;
import static kd.tmc.ifm.Fixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;

/**
 * Pre-close, close, cancel the close and change of an inner account.
 */
class InnerAcctOperationTest {

    private final DynamicObject company = save("bos_org", "name", "Member");
    private final DynamicObject innerAcct = save("ifm_inneracct", "name", "Old name", "number", "IA-1", "acctstatus", "normal");
    private final DynamicObject bankAcct = save("am_accountbank", "acctname", "Old name", "bankaccountnumber", "IA-1",
            "acctstatus", "normal", "inneracct", innerAcct, "company", company);
    /**
     * The interest object refers to the inner account by primary key, and enable is text: 1 when
     * on, 0 after a close.
     */
    private final DynamicObject intObject = save("ifm_intobject", "name", "Old name", "intobject", innerAcct.getPkValue(), "enable", "1");

    /**
     * Levels are matched as exact strings such as Error and Warning; entries of other levels are
     * dropped.
     */
    private static List<String> messages(OperationResult result, String level) {
        return result.getAllErrorOrValidateInfo().stream().filter(i -> level.equals(i.getLevel()))
                .map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    /** Turns the company's close checks on with these items. */
    private void closeChecks(String items) {
        // Both parameters are saved for the member company, the company of the bank account.
        save("tmc_appparameter", "app", "am", "org", company.getPkValue(), "name", "bankacctclosectrl", "value", "1");
        save("tmc_appparameter", "app", "am", "org", company.getPkValue(), "name", "bankacctclosectrlitem", "value", items);
    }

    @Test
    void preCloseChecksOneNormalAccount() {
        // A single normal account passes, and preclose leaves the status normal.
        OperationResult result = run("preclose", "ifm_inneracct", innerAcct);
        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals("normal", load("ifm_inneracct", innerAcct).getString("acctstatus"));
    }

    @Test
    void preCloseRefusesABatch() {
        DynamicObject other = save("ifm_inneracct", "acctstatus", "normal");
        // Two accounts in one run are refused as a whole.
        OperationResult result = run("preclose", "ifm_inneracct", new DynamicObject[] {innerAcct, other});
        assertFalse(result.isSuccess());
        assertEquals("不支持批量操作，请重新选择数据。", result.getMessage());
    }

    @Test
    void closeClosesTheAccountItsBankAccountAndInterestObject() {
        // The close reason and date are passed as operation variables, the date as text with a
        // time.
        OperationResult result = run("close", "ifm_inneracct", innerAcct, "closereason", "merged", "closedate", "2026-03-01 10:00:00");
        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject closed = load("ifm_inneracct", innerAcct);
        assertEquals("closed", closed.getString("acctstatus"));
        assertEquals("merged", closed.getString("closereason"));
        // Only the day is compared, so the time part of the variable does not matter here.
        assertEquals("2026-03-01", new java.text.SimpleDateFormat("yyyy-MM-dd").format(closed.getDate("closedate")));
        DynamicObject bank = load("am_accountbank", bankAcct);
        assertEquals(BankAcctStatusEnum.CLOSED.getValue(), bank.getString("acctstatus"));
        assertEquals("merged", bank.getString("closereason"));
        // The bank account gets the same close date as the inner account.
        assertEquals(closed.getDate("closedate"), bank.getDate("closedate"));
        // The interest object is disabled by setting enable to 0.
        assertEquals("0", load("ifm_intobject", intObject).getString("enable"));
    }

    @Test
    void closeRefusesAnAccountNotNormalOrWithoutBankAccount() {
        DynamicObject closing = save("ifm_inneracct", "acctstatus", "closing");
        DynamicObject alone = save("ifm_inneracct", "acctstatus", "normal");
        // Both accounts fail in one run, one for not being normal and the other for having no bank
        // account, and each gives its own error.
        OperationResult result = run("close", "ifm_inneracct", new DynamicObject[] {closing, alone});
        assertEquals(2, messages(result, "Error").size());
        // The closing account comes first, so its error is at index 0.
        assertEquals("只有正常状态的账户可以销户。", messages(result, "Error").get(0));
        assertEquals("closing", load("ifm_inneracct", closing).getString("acctstatus"));
        assertEquals("normal", load("ifm_inneracct", alone).getString("acctstatus"));
    }

    @Test
    void closeChecksUnsettledBillsBalanceAndJournal() {
        // Pay and receipt bills, balance and journal are all checked; with no receipt bills saved,
        // they add no error.
        closeChecks("pay,rec,cashmgtinit,journalcheck");
        DynamicObject currency = save("bd_currency", "number", "CNY");
        bankAcct.getDynamicObjectCollection("currency").addNew().set("fbasedataid", currency);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {bankAcct});
        // PAY-1 is audited but not paid and counts as unsettled, while PAY-2 is paid and counts as
        // settled.
        save("cas_paybill", "billno", "PAY-1", "accountbank", bankAcct, "billstatus", BillStatusEnum.AUDIT.getValue());
        save("cas_paybill", "billno", "PAY-2", "accountbank", bankAcct, "billstatus", BillStatusEnum.PAYED.getValue());
        // An unchecked debit of 10 in the bank account's currency gives the balance and journal
        // warnings.
        save("cas_bankjournal", "company", company.getPkValue(), "accountbank", bankAcct.getPkValue(),
                "currency", currency.getPkValue(), "debitamount", new BigDecimal("10"), "ischeck", false);

        OperationResult result = run("close", "ifm_inneracct", innerAcct, "closereason", "merged");
        List<String> errors = messages(result, "Error");
        // The pay bills give a single error, which names PAY-1 only.
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).contains("PAY-1") && !errors.get(0).contains("PAY-2"), errors.get(0));
        assertEquals(2, messages(result, "Warning").size());
        // The error stops the close, so the account stays normal even though warnings were given
        // too.
        assertEquals("normal", load("ifm_inneracct", innerAcct).getString("acctstatus"));

        // without a close reason the balance and journal checks do not run
        assertTrue(messages(run("preclose", "ifm_inneracct", innerAcct), "Warning").isEmpty());
    }

    @Test
    void uncloseReopensTheAccountsAndInterestObject() {
        // The account is closed first so that unclose has something to reopen.
        assertTrue(run("close", "ifm_inneracct", innerAcct, "closereason", "merged").isSuccess());
        OperationResult result = run("unclose", "ifm_inneracct", innerAcct);
        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject reopened = load("ifm_inneracct", innerAcct);
        assertEquals("normal", reopened.getString("acctstatus"));
        assertNull(reopened.getDate("closedate"));
        // The reason is cleared to an empty string, not null, on both accounts.
        assertEquals("", reopened.getString("closereason"));
        DynamicObject bank = load("am_accountbank", bankAcct);
        assertEquals("normal", bank.getString("acctstatus"));
        assertEquals("", bank.getString("closereason"));
        // The interest object is enabled again.
        assertEquals("1", load("ifm_intobject", intObject).getString("enable"));
    }

    @Test
    void uncloseFromAcceptanceLeavesTheAccountsClosing() {
        // With fromacceptance set to Y, both accounts are set to closing rather than normal; the
        // operation result itself is not checked.
        run("unclose", "ifm_inneracct", innerAcct, "fromacceptance", "Y");
        assertEquals("closing", load("ifm_inneracct", innerAcct).getString("acctstatus"));
        assertEquals("closing", load("am_accountbank", bankAcct).getString("acctstatus"));
    }

    /**
     * Unlike Fixture.run, this passes the edited objects themselves, so their in-memory changes
     * reach the operation without being saved first.
     */
    private OperationResult update(DynamicObject edited, String... variables) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < variables.length; i += 2) {
            option.setVariableValue(variables[i], variables[i + 1]);
        }
        return OperationServiceHelper.executeOperate("update", "ifm_inneracct", new DynamicObject[] {edited}, option);
    }

    @Test
    void updateKeepsTheOldVersionAndCarriesTheChangeToTheBankAccount() {
        DynamicObject edited = load("ifm_inneracct", innerAcct);
        edited.set("name", "New name");
        // isdrawobject is changed too, but only the name is checked afterwards.
        edited.set("isdrawobject", true);
        OperationResult result = update(edited);
        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals("New name", load("ifm_inneracct", innerAcct).getString("name"));
        // The new name is carried to the bank account's acctname and to the interest object's
        // name.
        assertEquals("New name", load("am_accountbank", bankAcct).getString("acctname"));
        assertEquals("New name", load("ifm_intobject", intObject).getString("name"));
        // The stored history version holds the values from before the update, with a change date.
        DynamicObject version = BillChangeHistoryHelper.genDelChangeHistory((Long) innerAcct.getPkValue(), "ifm_inneracct");
        assertNotNull(version);
        assertEquals("Old name", version.getString("name"));
        assertNotNull(version.getDate("changedate"));
    }

    @Test
    void updateWithoutChangeOrMarkedDirectKeepsNoVersion() {
        DynamicObject same = load("ifm_inneracct", innerAcct);
        // Changing only the modifier does not count as a change, so no version is written.
        same.set("modifier", 7L);
        assertTrue(update(same).isSuccess());
        assertNull(BillChangeHistoryHelper.genDelChangeHistory((Long) innerAcct.getPkValue(), "ifm_inneracct"));

        DynamicObject direct = load("ifm_inneracct", innerAcct);
        direct.set("number", "IA-2");
        // With isNeedInsertHistory set to true, the number changes and the account turns to
        // changing, yet no version is kept.
        assertTrue(update(direct, "isNeedInsertHistory", "true").isSuccess());
        assertEquals("changing", load("ifm_inneracct", innerAcct).getString("acctstatus"));
        assertNull(BillChangeHistoryHelper.genDelChangeHistory((Long) innerAcct.getPkValue(), "ifm_inneracct"));
    }
}
