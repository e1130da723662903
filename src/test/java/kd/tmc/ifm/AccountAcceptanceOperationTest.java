/*
 * Runs operations of ifm_accountacceptancebill through the platform's operation service and checks
 * the stored effects on the linked ifm_inneracct, am_accountbank and source application bills.
 * Each test gets fresh records from the field initialisers: an inner account and a bank account
 * that both start closing and share the name Old name. bill() creates an acceptance bill pointing
 * at that bank account, with its application as source and businessstatus wait. Tests that need a
 * bill without those links save one directly, to show the operation passes over it.
 */
package kd.tmc.ifm;

import static kd.tmc.ifm.Fixture.load;
import static kd.tmc.ifm.Fixture.row;
import static kd.tmc.ifm.Fixture.run;
import static kd.tmc.ifm.Fixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Submit, change handling, close handling, sending back and unaudit of account acceptance bills.
 */
class AccountAcceptanceOperationTest {

    private static final String BILL = "ifm_accountacceptancebill";

    private final DynamicObject company = save("bos_org", "name", "Member");
    private final DynamicObject centre = save("bos_org", "name", "Centre");
    /**
     * Both accounts start closing, so each test can see whether an operation moves them to normal
     * or closed or leaves them as they are.
     */
    private final DynamicObject innerAcct = save("ifm_inneracct", "name", "Old name", "number", "IA-1", "acctstatus", "closing");
    private final DynamicObject bankAcct = save("am_accountbank", "acctname", "Old name", "bankaccountnumber", "IA-1",
            "acctstatus", "closing", "inneracct", innerAcct, "company", company);

    /**
     * The source application is linked only by its primary key in sourceid, and the bill is saved
     * before it is returned.
     */
    private DynamicObject bill(String businessType, DynamicObject source) {
        return save(BILL, "billno", "AA-1", "businesstype", businessType, "accountbank", bankAcct,
                "sourceid", source.getPkValue(), "businessstatus", "wait");
    }

    @Test
    void submitOfACloseRefusesUnsettledBillsAndWarnsOfBalanceAndJournal() {
        // Close control is switched on for the member company with the items agent, cashmgtinit
        // and journalcheck; the rest of the test exercises an agent pay bill, the balance and the
        // journal.
        save("tmc_appparameter", "app", "am", "org", company.getPkValue(), "name", "bankacctclosectrl", "value", "true");
        save("tmc_appparameter", "app", "am", "org", company.getPkValue(), "name", "bankacctclosectrlitem",
                "value", "agent,cashmgtinit,journalcheck");
        DynamicObject currency = save("bd_currency", "number", "CNY");
        // Gives the bank account the CNY currency that the journal entry below uses, then saves it
        // with the new row.
        row(bankAcct, "currency", "fbasedataid", currency);
        SaveServiceHelper.save(new DynamicObject[] {bankAcct});
        // An unchecked debit of 5 is expected to give the two non-blocking entries counted below:
        // a balance that is not 0 and a journal not fully checked.
        save("cas_bankjournal", "company", company.getPkValue(), "accountbank", bankAcct.getPkValue(),
                "currency", currency.getPkValue(), "debitamount", new BigDecimal("5"), "ischeck", false);
        DynamicObject closeBill = bill("close", save("am_acctclosebill"));

        OperationResult warned = run("submit", BILL, closeBill);
        // Warnings alone do not fail the submit.
        assertTrue(warned.isSuccess(), warned.getMessage());
        assertEquals(2, warned.getAllErrorOrValidateInfo().size());

        // An agent pay bill in status A on the account turns the same submit into an error.
        save("cas_agentpaybill", "billno", "AG-9", "accountbank", bankAcct, "billstatus", "A");
        OperationResult refused = run("submit", BILL, closeBill);
        assertFalse(refused.isSuccess());
        // The message is the agent pay bill prefix, the bill number and the closing suffix from
        // IfmBizResource, joined without spaces.
        assertEquals("存在未结清的代理付款单：AG-9，不允许销户。", refused.getMessage());
        // An open bill on the same account passes even with the agent pay bill present, so the
        // close checks do not apply to it.
        assertTrue(run("submit", BILL, bill("open", save("am_accopenbill"))).isSuccess());
        // A close bill with no bank account has nothing to check and passes.
        assertTrue(run("submit", BILL, save(BILL, "businesstype", "close")).isSuccess());
    }

    @Test
    void changeHandleAppliesEachKindOfChangedField() throws Exception {
        DynamicObject apply = save("am_changeapply", "billstatus", "changedoing");
        DynamicObject change = bill("change", apply);
        DynamicObject cny = save("bd_currency", "number", "CNY");
        DynamicObject usd = save("bd_currency", "number", "USD");
        // Each modifyentry row names a field in e_changefield. Plain values go in e_afterchange,
        // base data in e_basedata, and a multi-valued field in a nested e_currency entry.
        row(change, "modifyentry", "e_changefield", "acctname", "e_afterchange", "New name");
        // The date is given as text and is expected to be stored as a date on the inner account.
        row(change, "modifyentry", "e_changefield", "open_date", "e_afterchange", "2025-06-30");
        row(change, "modifyentry", "e_changefield", "overdraftlimit", "e_afterchange", new BigDecimal("100"));
        row(change, "modifyentry", "e_changefield", "finorg", "e_basedata", centre);
        // The currency row keeps its new values in a sub-entry, with CNY added before USD.
        DynamicObject currencies = row(change, "modifyentry", "e_changefield", "currency");
        row(currencies, "e_currency", "fbasedataid", cny);
        row(currencies, "e_currency", "fbasedataid", usd);
        // A field the inner account does not have is expected to be skipped without failing the
        // operation.
        row(change, "modifyentry", "e_changefield", "nosuchfield", "e_afterchange", "x");
        // Rows were added to the in-memory bill, so it is saved again before running; run passes
        // only ids and the operation reads the stored bill.
        SaveServiceHelper.save(new DynamicObject[] {change});

        OperationResult result = run("changehandle", BILL, change);
        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject changed = load("ifm_inneracct", innerAcct);
        // Applying the change also moves the inner account from closing to normal.
        assertEquals("normal", changed.getString("acctstatus"));
        assertEquals("New name", changed.getString("name"));
        assertEquals("2025-06-30", new SimpleDateFormat("yyyy-MM-dd").format(changed.getDate("open_date")));
        // compareTo is used rather than equals, since a stored decimal may come back with a
        // different scale than 100.
        assertEquals(0, new BigDecimal("100").compareTo(changed.getBigDecimal("overdraftlimit")));
        assertEquals(centre.getPkValue(), changed.getDynamicObject("finorg").getPkValue());
        // Index 1 checks that both currencies are kept, in their given order.
        assertEquals("USD", changed.getDynamicObjectCollection("currency").get(1).getDynamicObject("fbasedataid").getString("number"));
        assertNull(changed.get("nosuchfield"));
        // The source application moves from changedoing to completed.
        assertEquals("completed", load("am_changeapply", apply).getString("billstatus"));
        // the bank account already holds a change that came from an acceptance bill
        assertEquals("Old name", load("am_accountbank", bankAcct).getString("acctname"));
    }

    @Test
    void closeHandleClosesBothAccountsAndCompletesTheApplication() throws Exception {
        DynamicObject apply = save("am_acctclosebill", "billstatus", "closedoing");
        DynamicObject close = bill("close", apply);
        // The close date and reason are set on the acceptance bill itself, and the test expects
        // both to be copied to the accounts.
        close.set("closedate", new SimpleDateFormat("yyyy-MM-dd").parse("2026-01-31"));
        close.set("closereason", "dissolved");
        SaveServiceHelper.save(new DynamicObject[] {close});
        // A second bank account with no inner account checks that such a close still closes the
        // bank account.
        DynamicObject plainBank = save("am_accountbank", "acctstatus", "closing");
        DynamicObject plainClose = save(BILL, "businesstype", "close", "accountbank", plainBank,
                "sourceid", save("am_acctclosebill").getPkValue());

        // Both bills go in one run, so the operation must handle them as a batch.
        OperationResult result = run("closehandle", BILL, new DynamicObject[] {close, plainClose});
        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals("closed", load("am_accountbank", plainBank).getString("acctstatus"));
        assertEquals("accepted", load(BILL, close).getString("businessstatus"));
        DynamicObject inner = load("ifm_inneracct", innerAcct);
        assertEquals("closed", inner.getString("acctstatus"));
        // The inner account's close date must equal the one on the bill.
        assertEquals(close.getDate("closedate"), inner.getDate("closedate"));
        DynamicObject bank = load("am_accountbank", bankAcct);
        assertEquals("closed", bank.getString("acctstatus"));
        assertEquals(close.getDate("closedate"), bank.getDate("closedate"));
        assertEquals("dissolved", bank.getString("closereason"));
        assertEquals("completed", load("am_acctclosebill", apply).getString("billstatus"));
    }

    @Test
    void backReleasesTheAccountsOfACloseApplication() {
        DynamicObject apply = save("am_acctclosebill", "billstatus", "closedoing");
        DynamicObject close = bill("close", apply);
        // The back reason set on the bill is expected to reach the close application.
        close.set("backreason", "wrong account");
        SaveServiceHelper.save(new DynamicObject[] {close});

        assertTrue(run("back", BILL, close).isSuccess());
        DynamicObject backed = load(BILL, close);
        assertEquals("backed", backed.getString("businessstatus"));
        // Sending back clears bankaccountnumber on the acceptance bill.
        assertNull(backed.get("bankaccountnumber"));
        DynamicObject backApply = load("am_acctclosebill", apply);
        assertEquals("back", backApply.getString("billstatus"));
        assertEquals("wrong account", backApply.getString("backreason"));
        // Both accounts return from closing to normal.
        assertEquals("normal", load("am_accountbank", bankAcct).getString("acctstatus"));
        assertEquals("normal", load("ifm_inneracct", innerAcct).getString("acctstatus"));
    }

    @Test
    void backOfAnOpenApplicationLeavesTheAccounts() {
        DynamicObject apply = save("am_accopenbill", "billstatus", "doing");
        DynamicObject plainBank = save("am_accountbank", "acctstatus", "closing");
        // Three bills go in one run: an open bill with an application, an open bill with no
        // accountbank, and a close bill on an account with no inner account.
        DynamicObject[] bills = {bill("open", apply), save(BILL, "businesstype", "open", "sourceid", save("am_accopenbill").getPkValue()),
                save(BILL, "businesstype", "close", "accountbank", plainBank, "sourceid", save("am_acctclosebill").getPkValue())};
        OperationResult result = run("back", BILL, bills);
        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals("back", load("am_accopenbill", apply).getString("billstatus"));
        // The close bill in the batch still returns its own bank account to normal.
        assertEquals("normal", load("am_accountbank", plainBank).getString("acctstatus"));
        // The open bill's accounts stay closing, because sending an open application back does not
        // touch them.
        assertEquals("closing", load("am_accountbank", bankAcct).getString("acctstatus"));
        assertEquals("closing", load("ifm_inneracct", innerAcct).getString("acctstatus"));
    }

    @Test
    void unauditOfAChangeRestoresTheChangedFields() {
        DynamicObject apply = save("am_changeapply", "billstatus", "changedoing");
        DynamicObject change = bill("change", apply);
        row(change, "modifyentry", "e_changefield", "acctname", "e_afterchange", "New name");
        SaveServiceHelper.save(new DynamicObject[] {change});
        // The change is handled first so that unaudit has a change to undo.
        assertTrue(run("changehandle", BILL, change).isSuccess());

        OperationResult result = run("unaudit", BILL, change);
        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject restored = load("ifm_inneracct", innerAcct);
        // Unaudit puts back the value from before the change.
        assertEquals("Old name", restored.getString("name"));
        // The inner account ends changing, not closing, the state it started in.
        assertEquals("changing", restored.getString("acctstatus"));
        assertEquals("wait", load(BILL, change).getString("businessstatus"));
        // The bill and the application return to their states before the change was handled.
        assertEquals("changedoing", load("am_changeapply", apply).getString("billstatus"));
    }

    @Test
    void unauditOfAnOpenDeletesThePushedAccountAndOfACloseReopensIt() {
        DynamicObject openApply = save("am_accopenbill", "billstatus", "completed");
        DynamicObject open = bill("open", openApply);
        // This inner account's sourcebilltype and sourcebillid point at the open bill; the test
        // expects unaudit to delete it.
        DynamicObject pushed = save("ifm_inneracct", "sourcebilltype", BILL, "sourcebillid", open.getPkValue());
        DynamicObject closeApply = save("am_acctclosebill", "billstatus", "completed");
        DynamicObject close = bill("close", closeApply);
        // The shared inner account is marked closed so that its move back to closing can be seen.
        innerAcct.set("acctstatus", "closed");
        SaveServiceHelper.save(new DynamicObject[] {innerAcct});

        // A close bill on a bank account with no fields set checks that unaudit passes over an
        // account with no inner account.
        DynamicObject plainClose = save(BILL, "businesstype", "close", "accountbank", save("am_accountbank"),
                "sourceid", save("am_acctclosebill").getPkValue());

        OperationResult result = run("unaudit", BILL, new DynamicObject[] {open, close, plainClose});
        assertTrue(result.isSuccess(), result.getMessage());
        // load gives null once the record has been deleted.
        assertNull(load("ifm_inneracct", pushed));
        assertEquals("opendoing", load("am_accopenbill", openApply).getString("billstatus"));
        // Unaudit of a close sets the account back to closing, not normal.
        assertEquals("closing", load("ifm_inneracct", innerAcct).getString("acctstatus"));
        assertEquals("closedoing", load("am_acctclosebill", closeApply).getString("billstatus"));
        assertEquals("wait", load(BILL, close).getString("businessstatus"));
    }
}
