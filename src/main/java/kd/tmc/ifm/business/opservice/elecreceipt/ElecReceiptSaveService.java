/*
 * After electronic receipts are saved, sets each receipt's number to its own primary key, then
 * marks each linked transaction detail as matched and records the receipt on it. A map from
 * transaction detail id to receipt id drives one batch load of the details. Each detail then gets
 * the match flag, the receipt id and a new match-receipt entry row, and all details are saved
 * together.
 */
package kd.tmc.ifm.business.opservice.elecreceipt;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * @Description: 电子回单点保存后的处理
 */

public class ElecReceiptSaveService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Keyed by transaction detail id, so when two receipts point at the same detail, only the
        // later receipt's id stays in the map.
        Map<Long, Long> transDetailMap = new HashMap<>(dataEntities.length);
        for (DynamicObject data : dataEntities) {
            data.set("receiptno", data.getPkValue());
            long transDetailId = data.getLong("transdetailid");
            transDetailMap.put(transDetailId, data.getLong("id"));
        }
        // With no receipts passed in, nothing is loaded or saved.
        if (transDetailMap.size() > 0) {
            DynamicObject[] transDetails = TmcDataServiceHelper.load("ifm_transdetail", "ismatchereceipt,receiptno,e_receiptid,e_receiptno",
                    new QFilter[]{ new QFilter("id", "in", transDetailMap.keySet())});
            for (DynamicObject transDetail : transDetails) {
                Long elecId = transDetailMap.get(transDetail.getLong("id"));
                transDetail.set("ismatchereceipt", "1");
                transDetail.set("receiptno", elecId);
                DynamicObjectCollection matchReceiptEntry = transDetail.getDynamicObjectCollection("matchreceiptentry");
                // A new row is appended on every save; existing rows are kept. Both id and number
                // hold the receipt id, matching how receiptno was set above.
                DynamicObject entry = matchReceiptEntry.addNew();
                entry.set("e_receiptid", elecId);
                entry.set("e_receiptno", elecId);
            }
            SaveServiceHelper.save(transDetails);
        }
    }
}
