/*
 * Runs deduction, receipt and transfer operations through the Fixture helpers and
 * OperationServiceHelper, and checks the records they write, reset or delete. It covers deduction
 * audit and unaudit, electronic receipt save, revoke of a receipt transfer, and transfer handling
 * bill save and bank status sync. The company, its two bank accounts and the currency are created
 * per test instance. Every bill the transfer helper builds shares them. Transaction details and
 * bank journals are read back through rows by source or match bill id, so an empty result shows
 * that a record was never written or was removed.
 */
package kd.tmc.ifm;

import static kd.tmc.ifm.Fixture.load;
import static kd.tmc.ifm.Fixture.row;
import static kd.tmc.ifm.Fixture.run;
import static kd.tmc.ifm.Fixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Deductions, electronic receipts, receipt transfer revoke, and the save and bank status sync of
 * transfer handling bills.
 */
class TransferOperationTest {

    private static final String TRANS = "ifm_transhandlebill";

    /**
     * Both bank accounts belong to this company. The save test expects it as the org of the
     * voucher whitelist row written for a transfer.
     */
    private final DynamicObject company = save("bos_org", "name", "Member");
    private final DynamicObject payAcct = save("am_accountbank", "company", company);
    private final DynamicObject recAcct = save("am_accountbank", "company", company);
    /**
     * An amtprecision of 2 is the scale the deduction audit message rounds to, so 100.005 appears
     * as 100.01.
     */
    private final DynamicObject currency = save("bd_currency", "number", "CNY", "amtprecision", 2);

    /**
     * Returns only the listed fields of every record of entityName whose field equals value. It is
     * used both to count records, where empty means none, and to read direction, amounts and match
     * fields.
     */
    private static DynamicObjectCollection rows(String entityName, String field, Object value) {
        return QueryServiceHelper.query(entityName, "id,direction,amount,bankcheckflag,receredtype,matchbillid,creditamount",
                new QFilter(field, "=", value).toArray());
    }

    private static BigDecimal amount(String text) {
        return new BigDecimal(text);
    }

    @Test
    void deductionAuditNeedsAnAmountLeftAndAnEntryToPay() {
        // A real amount of 40 against 100 received leaves 60 to deduct, and the failed row still
        // waits to be paid. The audit therefore passes and the status becomes C.
        DynamicObject ok = Fixture.record("ifm_deduction", "realamount", amount("40"), "receiveamount", amount("100"), "receivecurrency", currency);
        row(ok, "entryentity", "paystatus", "failed");
        SaveServiceHelper.save(new DynamicObject[] {ok});
        assertTrue(run("audit", "ifm_deduction", ok).isSuccess());
        assertEquals("C", load("ifm_deduction", ok).getString("billstatus"));

        // 100.005 rounded to the currency's two decimals is 100.01, which leaves nothing
        // undeducted against 100. The only row is already paid, so the bill fails both checks and
        // both messages come back joined.
        DynamicObject done = Fixture.record("ifm_deduction", "realamount", amount("100.005"), "receiveamount", amount("100"), "receivecurrency", currency);
        row(done, "entryentity", "paystatus", "paid");
        SaveServiceHelper.save(new DynamicObject[] {done});
        assertEquals("实际扣款金额为[100.01]，未扣款金额为0; 扣款明细中不存在待付款或付款失败状态的分录",
                run("audit", "ifm_deduction", done).getMessage());
    }

    /** A deduction of the type, paid through its entry row that came from a row of a source bill. */
    private DynamicObject deduction(String type, boolean passive) {
        // The source pay acceptance bill has one paid row. The deduction's row keeps that row's id
        // as sourceentryid, and the unaudit test expects the source row set back to wait as well.
        DynamicObject source = Fixture.record("ifm_payacceptancebill");
        DynamicObject sourceRow = row(source, "entryentity", "paystatus", "paid");
        SaveServiceHelper.save(new DynamicObject[] {source});
        // passive sets ispassivepay on a new payment identity record. A realamount of 50 is what a
        // successful unaudit brings to zero and a refused one leaves as it is.
        DynamicObject deduction = Fixture.record("ifm_deduction", "deductiontype", type, "realamount", amount("50"),
                "paymentidentify", save("bd_paymentidentify", "ispassivepay", passive),
                "sourcebilltype", "ifm_payacceptancebill", "sourcebillid", source.getPkValue());
        row(deduction, "entryentity", "paystatus", "paid", "sourceentryid", sourceRow.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {deduction});
        return deduction;
    }

    @Test
    void deductionUnauditResetsThePaymentAndCancelsItsJournal() {
        // A passive centre deduction with an unchecked journal of its own. It also has a paid
        // transfer whose detail and unchecked journal are linked through the transfer's id.
        DynamicObject deduction = deduction("centerdeduct", true);
        DynamicObject journal = save("cas_bankjournal", "sourcebilltype", "ifm_deduction", "sourcebillid", deduction.getPkValue(), "ischeck", false);
        DynamicObject transfer = save(TRANS, "sourcebilltype", "ifm_deduction", "sourcebillid", deduction.getPkValue(), "paidstatus", "paid");
        save("ifm_transdetail", "sourcebilltype", TRANS, "sourcebillid", transfer.getPkValue());
        save("cas_bankjournal", "sourcebilltype", TRANS, "sourcebillid", transfer.getPkValue(), "ischeck", false);

        OperationResult result = run("unaudit", "ifm_deduction", deduction);
        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject reset = load("ifm_deduction", deduction);
        // Unaudit zeroes the real amount and sets the deduction row back to wait. The row of the
        // source bill it came from is also set back to wait.
        assertEquals(0, BigDecimal.ZERO.compareTo(reset.getBigDecimal("realamount")));
        assertEquals("wait", reset.getDynamicObjectCollection("entryentity").get(0).getString("paystatus"));
        DynamicObject source = load("ifm_payacceptancebill", QueryServiceHelper.queryOne("ifm_payacceptancebill", "id",
                new QFilter("id", "=", reset.getLong("sourcebillid")).toArray()));
        assertEquals("wait", source.getDynamicObjectCollection("entryentity").get(0).getString("paystatus"));
        assertNull(load("cas_bankjournal", journal));
        // The transfer is not deleted but returned to paying, while its detail and journal are
        // removed.
        assertEquals("paying", load(TRANS, transfer).getString("paidstatus"));
        assertTrue(rows("ifm_transdetail", "sourcebillid", transfer.getPkValue()).isEmpty());
        assertTrue(rows("cas_bankjournal", "sourcebillid", transfer.getPkValue()).isEmpty());
    }

    @Test
    void deductionUnauditRefusesAPaidAgentPaymentOrACheckedJournal() {
        // A non-passive agent deduction is refused for having a linked business bill and also
        // because its real amount is not zero. Both messages are reported together.
        DynamicObject agent = deduction("centeragent", false);
        assertEquals("已存在关联的业务单据，不允许反审核，请从付款交易处理做退单处理; 实际扣款金额为0时才可以反审核",
                run("unaudit", "ifm_deduction", agent).getMessage());

        // A passive agent deduction avoids those refusals, but its own journal is already checked.
        // Unaudit is refused, and the real amount staying 50 shows nothing was reset.
        DynamicObject passive = deduction("centeragent", true);
        save("cas_bankjournal", "sourcebilltype", "ifm_deduction", "sourcebillid", passive.getPkValue(), "ischeck", true);
        assertEquals("日记账已对账，不能取消记账。", run("unaudit", "ifm_deduction", passive).getMessage());
        assertEquals(0, amount("50").compareTo(load("ifm_deduction", passive).getBigDecimal("realamount")));

        // A non-passive centre deduction is refused when the journal of its linked transfer is
        // checked, and again its real amount stays 50.
        DynamicObject deduct = deduction("centerdeduct", false);
        DynamicObject transfer = save(TRANS, "sourcebilltype", "ifm_deduction", "sourcebillid", deduct.getPkValue(), "paidstatus", "paid");
        save("cas_bankjournal", "sourcebilltype", TRANS, "sourcebillid", transfer.getPkValue(), "ischeck", true);
        assertEquals("关联的付款交易处理单日记账已对账，不能取消记账。", run("unaudit", "ifm_deduction", deduct).getMessage());
        assertEquals(0, amount("50").compareTo(load("ifm_deduction", deduct).getBigDecimal("realamount")));
    }

    @Test
    void elecReceiptSaveMatchesItsTransactionDetail() {
        // The receipt is saved through OperationServiceHelper with empty options. Its receipt
        // number becomes its own id, and the detail is marked matched, with that id in receiptno
        // and in the first matchreceiptentry row.
        DynamicObject detail = save("ifm_transdetail", "amount", amount("10"));
        DynamicObject receipt = Fixture.record("ifm_elecreceipt", "transdetailid", detail.getPkValue());
        OperationResult result = OperationServiceHelper.executeOperate("save", "ifm_elecreceipt",
                new DynamicObject[] {receipt}, OperateOption.create());
        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals(receipt.getPkValue(), load("ifm_elecreceipt", receipt).get("receiptno"));
        DynamicObject matched = load("ifm_transdetail", detail);
        assertTrue(matched.getBoolean("ismatchereceipt"));
        assertEquals(receipt.getPkValue(), matched.get("receiptno"));
        assertEquals(receipt.getPkValue(), matched.getDynamicObjectCollection("matchreceiptentry").get(0).get("e_receiptid"));
    }

    @Test
    void revokeTakesBackTheDetailsAndJournalAndDeletesTheBill() {
        // An inner collection receipt transfer with a detail and an unchecked journal. Revoke is
        // expected to delete all three records.
        DynamicObject bill = save("ifm_rectransbill", "transtype", "innercollection");
        DynamicObject detail = save("ifm_transdetail", "sourcebilltype", "ifm_rectransbill", "sourcebillid", bill.getPkValue());
        DynamicObject journal = save("cas_bankjournal", "sourcebilltype", "ifm_rectransbill", "sourcebillid", bill.getPkValue(), "ischeck", false);
        OperationResult result = run("revoke", "ifm_rectransbill", bill);
        assertTrue(result.isSuccess(), result.getMessage());
        assertNull(load("ifm_rectransbill", bill));
        assertNull(load("ifm_transdetail", detail));
        assertNull(load("cas_bankjournal", journal));

        // With a checked journal, revoke is refused and the bill, its detail and its journal all
        // remain.
        DynamicObject checked = save("ifm_rectransbill", "transtype", "innercollection");
        DynamicObject kept = save("ifm_transdetail", "sourcebilltype", "ifm_rectransbill", "sourcebillid", checked.getPkValue());
        DynamicObject checkedJournal = save("cas_bankjournal", "sourcebilltype", "ifm_rectransbill", "sourcebillid", checked.getPkValue(), "ischeck", true);
        assertEquals("日记账已对账，不能取消记账。", run("revoke", "ifm_rectransbill", checked).getMessage());
        assertNotNull(load("ifm_rectransbill", checked));
        assertNotNull(load("ifm_transdetail", kept));
        assertNotNull(load("cas_bankjournal", checkedJournal));
    }

    /** A new transfer of 100 from the pay account to the receive account. */
    private DynamicObject transfer(String transType, Object... namesAndValues) {
        // The defaults come first, and the name and value pairs are then set in order, so a pair
        // such as paidstatus overrides a default. An odd count of arguments throws
        // ArrayIndexOutOfBoundsException, and a name that is not a String throws
        // ClassCastException.
        DynamicObject bill = Fixture.record(TRANS, "transtype", transType, "paidstatus", "paying", "actpayamt", amount("100"),
                "matchamountpay", amount("30"), "payacctbank", payAcct, "recacctbank", recAcct, "currency", currency,
                "scorg", company, "fee", BigDecimal.ZERO, "feepayer", "payer");
        for (int i = 0; i < namesAndValues.length; i += 2) {
            bill.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return bill;
    }

    /**
     * Runs the save operation on TRANS directly with empty options, so the bill is stored by the
     * operation under test.
     */
    private static OperationResult saveBill(DynamicObject bill) {
        return OperationServiceHelper.executeOperate("save", TRANS, new DynamicObject[] {bill}, OperateOption.create());
    }

    @Test
    void transferSavePaysItBooksTheJournalAndMatchesItsDetails() {
        // The pay bill has status D and the same bank check flag BC-1 as the transfer. The
        // pay-side detail is expected to be matched to it.
        DynamicObject payBill = save("cas_paybill", "bankcheckflag", "BC-1", "billstatus", "D");
        DynamicObject bill = transfer("innertransfer", "bankcheckflag", "BC-1");
        OperationResult result = saveBill(bill);
        assertTrue(result.isSuccess(), result.getMessage());

        DynamicObject paid = load(TRANS, bill);
        // Saving a paying inner transfer is expected to mark it paid and audited, and to give it a
        // pay date.
        assertEquals("paid", paid.getString("paidstatus"));
        assertEquals("C", paid.getString("billstatus"));
        assertNotNull(paid.getDate("paydate"));
        // A matchamountpay of 30 against an actpayamt of 100 leaves 70 unmatched.
        assertEquals(0, amount("70").compareTo(paid.getBigDecimal("unmatchamountpay")));
        // The fee is zero, so the payer default is expected to be cleared.
        assertNull(paid.get("feepayer"));
        DynamicObjectCollection details = rows("ifm_transdetail", "sourcebillid", bill.getPkValue());
        assertEquals(2, details.size());
        // Two details are written, one per direction. Their order is not fixed, so the pay-side
        // detail is picked by its direction.
        DynamicObject payDetail = "pay".equals(details.get(0).getString("direction")) ? details.get(0) : details.get(1);
        assertEquals("1", payDetail.getString("receredtype"));
        assertEquals(payBill.getPkValue(), payDetail.get("matchbillid"));
        // The bank journal is expected to credit the full 100 paid.
        assertEquals(0, amount("100").compareTo(rows("cas_bankjournal", "sourcebillid", bill.getPkValue()).get(0).getBigDecimal("creditamount")));
        assertEquals(company.getPkValue(), QueryServiceHelper.queryOne("tmc_voucherwhitelist", "org",
                new QFilter("billid", "=", bill.getPkValue()).toArray()).get("org"));
    }

    @Test
    void transferSaveOfAnUnmatchedOrAlreadyPaidBill() {
        // With matchflag unsmartmatch, the whole 100 stays unmatched, the bill stays paying, and
        // no details are written.
        DynamicObject unmatched = transfer("externalpay", "matchflag", "unsmartmatch");
        assertTrue(saveBill(unmatched).isSuccess());
        DynamicObject saved = load(TRANS, unmatched);
        assertEquals(0, amount("100").compareTo(saved.getBigDecimal("unmatchamountpay")));
        assertEquals("paying", saved.getString("paidstatus"));
        assertTrue(rows("ifm_transdetail", "sourcebillid", unmatched.getPkValue()).isEmpty());

        // A bill already paid before save gets no new detail or journal.
        DynamicObject alreadyPaid = transfer("innertransfer", "paidstatus", "paid");
        assertTrue(saveBill(alreadyPaid).isSuccess());
        assertTrue(rows("ifm_transdetail", "sourcebillid", alreadyPaid.getPkValue()).isEmpty());
        assertTrue(rows("cas_bankjournal", "sourcebillid", alreadyPaid.getPkValue()).isEmpty());
    }

    @Test
    void transferSaveFromAPaymentAcceptanceSyncsThePaymentBill() {
        // The status G pay bill is reached through the acceptance's sourcebillid. Saving a release
        // transfer from that acceptance sets it to D and copies the transfer's bank check flag
        // into it. Exactly one pay-side detail is matched to it.
        DynamicObject payBill = save("cas_paybill", "billstatus", "G");
        DynamicObject acceptance = save("ifm_payacceptancebill", "sourcebillid", payBill.getPkValue());
        DynamicObject bill = transfer("release", "sourcebilltype", "ifm_payacceptancebill", "sourcebillid", acceptance.getPkValue());
        assertTrue(saveBill(bill).isSuccess());
        DynamicObject synced = load("cas_paybill", payBill);
        assertEquals("D", synced.getString("billstatus"));
        assertEquals(load(TRANS, bill).getString("bankcheckflag"), synced.getString("bankcheckflag"));
        DynamicObjectCollection details = rows("ifm_transdetail", "matchbillid", payBill.getPkValue());
        assertEquals(1, details.size());
        assertEquals("pay", details.get(0).getString("direction"));
    }

    @Test
    void synStatusTakesTheBankResultAndSyncsAPaidBillsPaymentBill() {
        // The paid bill's acceptance has no source pay bill. It runs alongside the others, and the
        // operation as a whole is still expected to succeed.
        DynamicObject orphan = save(TRANS, "paidstatus", "paid", "sourcebilltype", "ifm_payacceptancebill",
                "sourcebillid", save("ifm_payacceptancebill").getPkValue());
        // The bill is committed to the bank and still paying. Its bank pay bill reports success
        // with the statement reference REF-1, which should make it paid and copy REF-1 into
        // beibankcheckflag.
        DynamicObject paying = save(TRANS, "iscommitbe", true, "paidstatus", "paying");
        save("bei_bankpaybill", "sourcebillid", paying.getPkValue(), "bankpaystate", "success", "statementrefno", "REF-1");
        DynamicObject payBill = save("cas_paybill", "billstatus", "G");
        DynamicObject acceptance = save("ifm_payacceptancebill", "sourcebillid", payBill.getPkValue(), "paidstatus", "paying");
        // An already paid external pay from an acceptance still marked paying. Sync should mark
        // the acceptance paid and set its pay bill to D with BC-9 and the commit time. It should
        // also match the pay detail carrying BC-9 to that pay bill.
        DynamicObject paid = save(TRANS, "paidstatus", "paid", "transtype", "externalpay", "bankcheckflag", "BC-9",
                "sourcebilltype", "ifm_payacceptancebill", "sourcebillid", acceptance.getPkValue(), "commitbetime", new Date(1000L));
        DynamicObject detail = save("ifm_transdetail", "sourcebillid", paid.getPkValue(), "direction", "pay",
                "bankcheckflag", "BC-9", "receredtype", "0");

        // All three bills go through a single synstatus call, so each case is handled within one
        // operation.
        OperationResult result = run("synstatus", TRANS, new DynamicObject[] {orphan, paying, paid});
        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject nowPaid = load(TRANS, paying);
        assertEquals("paid", nowPaid.getString("paidstatus"));
        assertEquals("REF-1", nowPaid.getString("beibankcheckflag"));
        assertEquals("paid", load("ifm_payacceptancebill", acceptance).getString("paidstatus"));
        DynamicObject synced = load("cas_paybill", payBill);
        assertEquals("D", synced.getString("billstatus"));
        assertEquals("BC-9", synced.getString("bankcheckflag"));
        assertEquals(new Date(1000L), synced.getDate("commitbetime"));
        assertEquals(payBill.getPkValue(), load("ifm_transdetail", detail).get("matchbillid"));
    }
}
