/*
 * Rejects a product save when its rate-history entry rows are missing, or when two rows share an
 * effective date, recording a localized error against that product instead of throwing.
 */
package kd.tmc.ifm.business.validator.product;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

//产品保存校验规则
public class ProductSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // A new list is built here rather than extending the base selection, so only the entry
        // collection and its effective-date field are requested.
        List<String> selector = new ArrayList<>();
        selector.add("hist_entry");

        selector.add("e_effectivedate");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject product = extendedDataEntity.getDataEntity();

            //利率信息分录校验
            DynamicObjectCollection entry = product.getDynamicObjectCollection("hist_entry");
            if (EmptyUtil.isEmpty(entry)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("利率信息分录不能为空，请检查。", "ProductSaveValidator_6", "tmc-ifm-business", new Object[0]));
            } else {
                // Rows are collapsed into a set of dates, so any repeated date, including several
                // null dates, makes the set smaller than the row count. Example: three rows dated
                // 1 Jan, 1 Jan and 1 Feb give a set of two, so 2 != 3 fails.
                Set<Date> effectSet = entry.stream().map(r -> r.getDate("e_effectivedate")).collect(Collectors.toSet());
                if (effectSet.size() != entry.size()) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("分录中不能存在生效日期相同的行，请检查。", "ProductSaveValidator_5", "tmc-ifm-business", new Object[0]));
                }
            }
        }
    }
}
