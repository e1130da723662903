/*
 * Prepares product records during save. Each record is marked audited, deposit-category records
 * lose their float direction, and the history entry rows are reordered by effective date with
 * their sequence numbers rewritten. getSelector adds every field that process reads or writes.
 */
package kd.tmc.ifm.business.opservice.product;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.ifm.enums.BillStatusEnum;
import kd.tmc.ifm.enums.ServiceCategoryEnum;

public class ProductSaveService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector(){
        List<String> selector = super.getSelector();
        selector.add("status");
        selector.add("servicecategory");
        selector.add("floatdirection");
        selector.add("hist_entry");
        selector.add("e_effectivedate");
        return selector;
    }
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for(DynamicObject dataEntity : dataEntities){
            //审核状态，更新为已审核
            dataEntity.set("status", BillStatusEnum.AUDIT.getValue());
            //若服务类别为存款，则执行浮动方向置空操作
            if(Objects.equals(ServiceCategoryEnum.DEPOSIT.getValue(),dataEntity.get("servicecategory"))){
                dataEntity.set("floatdirection", null);
            }
            //按照历史维护明细的生效日期升序排列
            resortEntryData(dataEntity);
        }
    }

    /**
     * Sorts the history rows into a separate list first, because the entry collection is cleared
     * before it is refilled.
     */
    private void resortEntryData(DynamicObject dataEntity) {
        // 按照日期排序
        DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("hist_entry");
        // Sorts by effective date ascending, rows without a date last; rows with equal dates keep
        // their current relative order.
        List<DynamicObject> list = entry.stream().sorted(Comparator.comparing(r -> r.getDate("e_effectivedate"), Comparator.nullsLast(Comparator.naturalOrder()))).collect(Collectors.toList());
        // Sequence numbers start at 1. For example, rows with a later date, an earlier date and no
        // date become earlier=1, later=2, no date=3.
        for (int i = 0; i < list.size(); i++) {
            list.get(i).set("seq", i + 1);
        }
        // The sorted list keeps its own references to the rows, so clearing the collection and
        // adding them back reorders the same row objects in place.
        entry.clear();
        entry.addAll(list);
    }
}
