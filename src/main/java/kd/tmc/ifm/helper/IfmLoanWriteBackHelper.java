/*
 * Reverses a repayment on its loan bills. It sums the repayment amount per loan over the repayment
 * bill's loans entries, reloads each loan, and moves the sum from repaid to not yet repaid. All
 * changed loans are then saved in one call.
 */
package kd.tmc.ifm.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 贷款单回写工具
 */
public class IfmLoanWriteBackHelper {

    /**
     * 撤回还款：非仅付息的还款分录，其贷款单已还金额减去、未还金额加上本次还款金额，保存贷款单
     */
    public static void writeBack(DynamicObject repayBill) {
        Map<Object, DynamicObject> loanRefs = new LinkedHashMap<>();
        Map<Object, BigDecimal> amounts = new LinkedHashMap<>();
        for (DynamicObject row : repayBill.getDynamicObjectCollection("loans")) {
            DynamicObject loanRef = row.getDynamicObject("e_loanbill");
            // Interest-only rows and rows without a loan are left out, so they never change a
            // loan's amounts.
            if (row.getBoolean("e_ispayinst") || loanRef == null) {
                continue;
            }
            Object loanId = loanRef.getPkValue();
            loanRefs.put(loanId, loanRef);
            // Rows of the same loan add up. Rows of 300 and 200 on one loan give 500, which lowers
            // repayamount by 500 and raises notrepayamount by 500.
            amounts.merge(loanId, row.getBigDecimal("e_repayamount"), BigDecimal::add);
        }
        List<DynamicObject> loans = new ArrayList<>(loanRefs.size());
        for (Map.Entry<Object, DynamicObject> entry : loanRefs.entrySet()) {
            // Reloads the loan by its id with the reference's type. The reference on the row
            // supplies only the key and the type.
            DynamicObject loan = BusinessDataServiceHelper.loadSingle(entry.getKey(), entry.getValue().getDynamicObjectType());
            // A loan that cannot be loaded is skipped and its sum is dropped.
            if (loan == null) {
                continue;
            }
            BigDecimal amount = amounts.get(entry.getKey());
            loan.set("repayamount", loan.getBigDecimal("repayamount").subtract(amount));
            loan.set("notrepayamount", loan.getBigDecimal("notrepayamount").add(amount));
            loans.add(loan);
        }
        if (!loans.isEmpty()) {
            SaveServiceHelper.save(loans.toArray(new DynamicObject[0]));
        }
    }
}
