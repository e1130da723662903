/*
 * Runs settlement centre operations through the Fixture helpers and checks what they leave behind.
 * Each test builds records, runs one named operation on one entity, then reloads the affected
 * records or reads the operation's message. The centre organisation is shared within a test and
 * links inner accounts, settlement centre settings and current interest bills. That way, a setting
 * a test saves for the centre is the one the operation looks up. Messages that join several
 * refusals with "; " show that all failed checks of a bill are reported together.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Product save, repayment unaudit, inner account balance initialisation, bank interest push and
 * current interest write-off reversal.
 */
class SettlementBillOperationTest {

    /**
     * JUnit 5 creates a new instance for each test method by default, so every test gets its own
     * centre organisation and no settings carry over between tests.
     */
    private final DynamicObject centre = save("bos_org", "name", "Centre");

    /**
     * Parsing the same yyyy-MM-dd text always gives an equal Date at local midnight, which the
     * date assertions rely on. A ParseException becomes an unchecked IllegalArgumentException, so
     * the field initialisers and helpers need no throws clause.
     */
    private static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Test
    void productSaveAuditsAndSortsTheRateHistory() {
        // The rate history rows are added with row before SaveServiceHelper stores the product, so
        // they exist before the save operation runs. floatdirection starts as up so the test can
        // see the operation clear it for a deposit product.
        DynamicObject product = Fixture.record("ifm_product", "servicecategory", "deposit", "floatdirection", "up");
        row(product, "hist_entry", "e_effectivedate", date("2025-03-01"));
        // Rows go in with the later date first and then one row with no date. Expecting 2024-01-01
        // first, 2025-03-01 second and the dateless row third shows the rows are sorted by
        // effective date, with an empty date last.
        row(product, "hist_entry", "e_effectivedate", date("2024-01-01"));
        row(product, "hist_entry");
        SaveServiceHelper.save(new DynamicObject[] {product});

        OperationResult result = run("save", "ifm_product", product);
        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject saved = load("ifm_product", product);
        // C is the status expected right after save, so the save operation also audits the
        // product.
        assertEquals("C", saved.getString("status"));
        assertNull(saved.get("floatdirection"));
        DynamicObjectCollection rows = saved.getDynamicObjectCollection("hist_entry");
        assertEquals(date("2024-01-01"), rows.get(0).getDate("e_effectivedate"));
        // The seq values are expected to be renumbered from 1 in the sorted order, so the
        // 2024-01-01 row, added second, now has seq 1.
        assertEquals(1, rows.get(0).getInt("seq"));
        assertEquals(2, rows.get(1).getInt("seq"));
        assertNull(rows.get(2).get("e_effectivedate"));
    }

    @Test
    void productSaveRefusesAnEmptyOrRepeatedRateHistory() {
        // A loan product stored with no hist_entry rows at all gets the message that the rate
        // information entry must not be empty.
        DynamicObject empty = save("ifm_product", "servicecategory", "loan");
        assertEquals("利率信息分录不能为空，请检查。", run("save", "ifm_product", empty).getMessage());
        DynamicObject repeated = Fixture.record("ifm_product", "servicecategory", "loan");
        row(repeated, "hist_entry", "e_effectivedate", date("2024-01-01"));
        row(repeated, "hist_entry", "e_effectivedate", date("2024-01-01"));
        SaveServiceHelper.save(new DynamicObject[] {repeated});
        // Two rows sharing 2024-01-01 are refused with the same-effective-date message, although
        // the entry itself is not empty.
        assertEquals("分录中不能存在生效日期相同的行，请检查。", run("save", "ifm_product", repeated).getMessage());
        // The refused save leaves status unset, so a failed check does not audit the product.
        assertNull(load("ifm_product", repeated).get("status"));
    }

    @Test
    void repaymentUnauditTakesTheRepaymentBack() {
        // interestLoan is only paid interest through the repayment, so its notrepayamount of 50
        // must stay untouched. loan has 30 repaid and 70 open, so unaudit must give back 30:
        // repayamount 0 and notrepayamount 100.
        DynamicObject interestLoan = save("cfm_loanbill", "repayamount", BigDecimal.ZERO, "notrepayamount", new BigDecimal("50"));
        DynamicObject loan = save("cfm_loanbill", "repayamount", new BigDecimal("30"), "notrepayamount", new BigDecimal("70"));
        DynamicObject repay = Fixture.record("ifm_repaymentbill", "billno", "RP-1");
        // The row flagged e_ispayinst carries 2 of interest, and the other row carries the 30 of
        // principal counted against loan.
        row(repay, "loans", "e_loanbill", interestLoan, "e_ispayinst", true, "e_repayamount", new BigDecimal("2"));
        row(repay, "loans", "e_loanbill", loan, "e_ispayinst", false, "e_repayamount", new BigDecimal("30"));
        SaveServiceHelper.save(new DynamicObject[] {repay});
        // The interest bill links the interest loan and the repayment, and is marked settled with
        // a bank check flag. Unaudit is expected to set both fields back to null.
        DynamicObject intBill = save("cfm_interestbill", "sourcebillid", interestLoan.getPkValue(), "repaymentid", repay.getPkValue(),
                "settlestatus", "settled", "bankcheckflag", "F-1");
        // The two transfer bills, the loan interest batch and the pay record are linked to the
        // repayment or its interest bill through sourcebillid. Each must be gone after unaudit.
        DynamicObject intTransfer = save("ifm_transhandlebill", "sourcebillid", intBill.getPkValue());
        DynamicObject repayTransfer = save("ifm_transhandlebill", "sourcebillid", repay.getPkValue());
        DynamicObject batch = save("ifm_intbill_batch_loan", "sourcebillid", repay.getPkValue());
        DynamicObject payRecord = save("cas_recpayrecord", "sourcebillid", repay.getPkValue(), "ispay", true);

        OperationResult result = run("unaudit", "ifm_repaymentbill", repay);
        assertTrue(result.isSuccess(), result.getMessage());
        // A is the bill status expected once the repayment is unaudited.
        assertEquals("A", load("ifm_repaymentbill", repay).getString("billstatus"));
        DynamicObject resetIntBill = load("cfm_interestbill", intBill);
        assertNull(resetIntBill.get("settlestatus"));
        assertNull(resetIntBill.get("bankcheckflag"));
        assertNull(load("ifm_transhandlebill", intTransfer));
        assertNull(load("ifm_transhandlebill", repayTransfer));
        assertNull(load("ifm_intbill_batch_loan", batch));
        assertNull(load("cas_recpayrecord", payRecord));
        DynamicObject loanBack = load("cfm_loanbill", loan);
        // compareTo is used because BigDecimal.equals also compares scale, so 0 and 0.00 would
        // differ.
        assertEquals(0, BigDecimal.ZERO.compareTo(loanBack.getBigDecimal("repayamount")));
        assertEquals(0, new BigDecimal("100").compareTo(loanBack.getBigDecimal("notrepayamount")));
        assertEquals(0, new BigDecimal("50").compareTo(load("cfm_loanbill", interestLoan).getBigDecimal("notrepayamount")));
    }

    /** An inner account opened on 2024-01-01 at the centre, its bank account, and the centre's setting. */
    private DynamicObject[] account(String acceptDate) {
        // Index 0 of the result is the inner account and index 1 its bank account. The setting
        // starts with inneraccinit "0" so a test can see init turn it true. The accept date is a
        // parameter because it is the earliest balance date the init check allows.
        DynamicObject inner = save("ifm_inneracct", "number", "IA-7", "finorg", centre, "open_date", date("2024-01-01"));
        DynamicObject bank = save("bd_accountbanks", "inneracct", inner, "bank", centre);
        save("ifm_settcentersetting", "settlecenter", centre, "acceptdate", date(acceptDate), "inneraccinit", "0");
        return new DynamicObject[] {inner, bank};
    }

    /**
     * Each call stores a new 1000 CNY initialisation, with a fresh currency record and isinit "0",
     * for the given balance date. Repeated calls in one test therefore give separate bills for the
     * same account.
     */
    private DynamicObject init(DynamicObject inner, String amountDate) {
        return save("ifm_inneracctinit", "inneraccount", inner, "amountdate", date(amountDate),
                "amount", new BigDecimal("1000"), "currency", save("bd_currency", "number", "CNY"), "isinit", "0");
    }

    @Test
    void initWritesTheInitialDetailAndMarksTheSetting() {
        // Opening and acceptance both on 2024-01-01 with a balance date of 2024-02-01 pass every
        // date check.
        DynamicObject[] account = account("2024-01-01");
        DynamicObject init = init(account[0], "2024-02-01");

        OperationResult result = run("init", "ifm_inneracctinit", init);
        assertTrue(result.isSuccess(), result.getMessage());
        assertTrue(load("ifm_inneracctinit", init).getBoolean("isinit"));
        // The initial detail is found by the bank account's id, not the inner account's id. Its
        // business date is the 2024-02-01 balance date and its amount the 1000 balance.
        DynamicObject detail = QueryServiceHelper.queryOne("ifm_transdetail", "amount,bizdate,sourcebilltype", new QFilter(
                "sourcebillid", "=", account[1].getPkValue()).toArray());
        assertEquals(0, new BigDecimal("1000").compareTo(detail.getBigDecimal("amount")));
        assertEquals("bd_accountbanks", detail.getString("sourcebilltype"));
        assertEquals(date("2024-02-01"), detail.getDate("bizdate"));
        assertTrue(QueryServiceHelper.queryOne("ifm_settcentersetting", "inneraccinit",
                new QFilter("settlecenter", "=", centre.getPkValue()).toArray()).getBoolean("inneraccinit"));

        // A second bill for the already initialised account is refused with the account number
        // IA-7 and the already-initialised message.
        OperationResult again = run("init", "ifm_inneracctinit", init(account[0], "2024-02-01"));
        assertEquals("[IA-7]：已初始化。", again.getMessage());
    }

    @Test
    void initRefusesBalanceDatesBeforeOpeningAcceptanceOrTheFirstTransaction() {
        // An acceptance date of 2024-03-01, later than the 2024-01-01 opening, lets the two checks
        // fail separately. 2023-12-31 is before the opening, while 2024-02-01 passes that check
        // but falls before acceptance.
        DynamicObject[] account = account("2024-03-01");
        assertEquals("[IA-7]：余额日期不能早于开户日期[2024-01-01]。", run("init", "ifm_inneracctinit", init(account[0], "2023-12-31")).getMessage());
        assertEquals("[IA-7]：余额日期不能早于受理日期[2024-03-01]。", run("init", "ifm_inneracctinit", init(account[0], "2024-02-01")).getMessage());
        // A transaction dated 2024-03-05 on the bank account limits the balance date. 2024-03-06
        // is later and is refused, while 2024-03-05 itself is accepted, so the same day is
        // allowed.
        save("ifm_transdetail", "accountbank", account[1], "bizdate", date("2024-03-05"), "sourcebilltype", "ifm_transhandlebill",
                "sourcebillid", 1L);
        assertEquals("[IA-7]：最早一笔业务的交易日期[2024-03-05]不能早于余额日期。",
                run("init", "ifm_inneracctinit", init(account[0], "2024-03-06")).getMessage());
        assertTrue(run("init", "ifm_inneracctinit", init(account[0], "2024-03-05")).isSuccess());
        // IA-8 has no bd_accountbanks record pointing at it, and the missing bank account message
        // is what comes back, even though no opening date is set.
        DynamicObject noBank = save("ifm_inneracct", "number", "IA-8", "finorg", centre);
        assertEquals("[IA-8]：没有该条数据银行账户信息。", run("init", "ifm_inneracctinit", init(noBank, "2024-03-05")).getMessage());
    }

    @Test
    void bankInterestPushNeedsAnAuditedBill() {
        // A bill with status C can be pushed. Status B is refused, and the refusal message names
        // the bill number BI-2.
        assertTrue(run("pushrec", "ifm_bankintbill", save("ifm_bankintbill", "billno", "BI-1", "billstatus", "C")).isSuccess());
        OperationResult refused = run("pushrec", "ifm_bankintbill", save("ifm_bankintbill", "billno", "BI-2", "billstatus", "B"));
        assertFalse(refused.isSuccess());
        assertTrue(refused.getMessage().contains("BI-2"), refused.getMessage());
    }

    /**
     * Every current interest bill belongs to the shared centre with business type deposit. Only
     * the interest object, begin date, status and write-off status vary.
     */
    private DynamicObject interestBill(DynamicObject intObject, String beginDate, String billStatus, String writeOff) {
        return save("ifm_currentintbill", "settlecenter", centre, "intobject", intObject, "biztype", "deposit",
                "begindate", date(beginDate), "billstatus", billStatus, "writeoffstatus", writeOff);
    }

    @Test
    void unWriteOffGoesFromTheNewestWrittenOffBill() {
        // The centre's accrual method is set to qecxf, the value that lets reversal proceed. The
        // next test shows that no setting, or cecxf, is refused.
        save("ifm_settcentersetting", "settlecenter", centre, "preintway", "qecxf");
        DynamicObject intObject = save("ifm_intobject", "name", "IA-1");
        DynamicObject older = interestBill(intObject, "2025-01-01", "C", "writeoff");
        DynamicObject newer = interestBill(intObject, "2025-02-01", "C", "writeoff");

        // Both bills of the interest object are audited and written off. The older one, beginning
        // 2025-01-01, is refused while the newer 2025-02-01 bill is still written off, and the
        // newer one then succeeds.
        assertEquals("请按照顺序反冲销。", run("unwriteoff", "ifm_currentintbill", older).getMessage());
        assertTrue(run("unwriteoff", "ifm_currentintbill", newer).isSuccess());
        // The third bill, with status B and not written off, fails both the status check and the
        // order check, and the two messages are joined by "; ".
        assertEquals("已审核且已冲销单据允许反冲销。; 请按照顺序反冲销。",
                run("unwriteoff", "ifm_currentintbill", interestBill(intObject, "2025-03-01", "B", "unwriteoff")).getMessage());
    }

    @Test
    void unWriteOffNeedsTheFullReversalMethod() {
        DynamicObject intObject = save("ifm_intobject", "name", "IA-2");
        // With no setting saved for the centre, the message asks for the accrual method to be set
        // first. After cecxf is saved, the message names the full write-off method as the one
        // required.
        assertEquals("请先设置结算中心预提方法",
                run("unwriteoff", "ifm_currentintbill", interestBill(intObject, "2025-01-01", "C", "writeoff")).getMessage());
        save("ifm_settcentersetting", "settlecenter", centre, "preintway", "cecxf");
        assertEquals("请设置结算中心预提方法为：“全额冲销法”",
                run("unwriteoff", "ifm_currentintbill", interestBill(intObject, "2025-01-01", "C", "writeoff")).getMessage());
    }
}
