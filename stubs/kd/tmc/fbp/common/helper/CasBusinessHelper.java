/* Replacement of the treasury base library (not served by any registry): only what this module calls. */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads the cash journal (cas_bankjournal records).
 */
public class CasBusinessHelper {

    /** The account's balance in the currency: money in less money out of its journals. */
    public static BigDecimal getBalance(long companyId, long acctId, long currencyId) {
        DynamicObject[] journals = BusinessDataServiceHelper.load("cas_bankjournal", "debitamount,creditamount",
                new QFilter("company", "=", companyId).and("accountbank", "=", acctId).and("currency", "=", currencyId).toArray());
        return Arrays.stream(journals).map(j -> j.getBigDecimal("debitamount").subtract(j.getBigDecimal("creditamount")))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /** Whether every journal of the account is checked against the bank. */
    public static boolean journalIsCheck(DynamicObject bankAcct) {
        DynamicObject[] journals = BusinessDataServiceHelper.load("cas_bankjournal", "ischeck",
                new QFilter("accountbank", "=", bankAcct.getLong("id")).toArray());
        return Arrays.stream(journals).allMatch(j -> j.getBoolean("ischeck"));
    }
}
