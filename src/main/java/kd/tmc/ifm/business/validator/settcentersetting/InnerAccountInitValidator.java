/*
 * Checks each inner-account opening-balance record before initialization and adds at most one
 * localized error per record. The linked bank-account rows and settlement-center acceptance dates
 * are loaded once for the whole batch. Each record then passes through ordered checks: a bank
 * account must exist, the record must not already be initialized, a balance date must be present,
 * and that date must be no earlier than the opening date or the acceptance date. Finally the
 * account's transaction details are queried. With no ordinary transactions, an existing
 * opening-balance entry means the account is already initialized. Otherwise the earliest
 * transaction must not predate the balance date.
 */
package kd.tmc.ifm.business.validator.settcentersetting;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.helper.IfmSettleCenterHelper;

public class InnerAccountInitValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("inneraccount");
        selector.add("amountdate");
        selector.add("amount");
        selector.add("currency");
        selector.add("isinit");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // All records in the batch are gathered first so the account lookup below runs as one
        // query instead of one per record.
        List<DynamicObject> dts = Stream.of(dataEntity).map(v -> v.getDataEntity()).collect(Collectors.toList());
        List<Object> innerAccountIdList = dts.stream().map(e -> e.get("inneraccount.id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("inneracct.id","in",innerAccountIdList);
        DynamicObjectCollection accountIdInfo = QueryServiceHelper.query("bd_accountbanks", "id,inneracct.id,bank", new QFilter[]{qFilter});
        // Maps each inner-account id to its bank-account row id. When two rows share an inner
        // account, the merge function keeps the later row.
        Map<Long, Long> innerAccountIdAndIdMap = accountIdInfo.stream().collect(Collectors.toMap(e -> e.getLong("inneracct.id"), e -> e.getLong("id"),(v1,v2)->v2));
        // Bank ids are collected from every matched row, duplicates included, and passed in a
        // single call that returns acceptance dates keyed by bank id.
        List<Long> bankIds = accountIdInfo.stream().map(d -> d.getLong("bank")).collect(Collectors.toList());
        // 受理日期
        Map<Long, Date> acceptDateMap = IfmSettleCenterHelper.getAcceptDateMap(bankIds);
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject initDO = entity.getDataEntity();
            // 银行账户null 校验
            Long accountPkId = innerAccountIdAndIdMap.get(initDO.getLong("inneraccount.id"));
            String bankAccountNumber = initDO.getString("inneraccount.number");
            // 余额日期
            Date amountDate = (Date) initDO.get("amountdate");
            // 开户日期
            Date openDate = (Date)initDO.get("inneraccount.open_date");
            // A missing map entry means no bank-account row points at this inner account. The
            // remaining checks need that row id, so they are skipped.
            if(accountPkId == null){
                addErrorMessage(entity, ResManager.loadKDString("[%s]：没有该条数据银行账户信息。","InnerAccountInitValidator_0", "tmc-ifm-business", new Object[]{bankAccountNumber}));
            }else {
                boolean isInit = initDO.getBoolean("isinit");
                // The branches run in a fixed order, so a record gets only the first error that
                // applies. The date comparisons below rely on amountDate being non-null once the
                // null branch has been passed.
                if (isInit ) {
                    addErrorMessage(entity,ResManager.loadKDString("[%s]：已初始化。" , "InnerAccountInitValidator_1", "tmc-ifm-business", new Object[]{bankAccountNumber}));
                }else if(Objects.isNull(amountDate)){
                    addErrorMessage(entity,ResManager.loadKDString("[%s]：请补充余额日期。" , "InnerAccountInitValidator_4", "tmc-ifm-business", new Object[]{bankAccountNumber}));
                } else if (openDate.after(amountDate)) {
                    addErrorMessage(entity,String.format(ResManager.loadKDString("[%1$s]：余额日期不能早于开户日期[%2$s]。", "InnerAccountInitValidator_6", "tmc-ifm-business", new Object[]{}),bankAccountNumber,
                            DateUtils.formatString(openDate,"yyyy-MM-dd")));
                } else  {
                    // 受理日期判断
                    Long bankId = (Long) initDO.getDynamicObject("inneraccount.finorg").getPkValue();
                    Date acceptDate = acceptDateMap.get(bankId);
                    if(acceptDate.after(amountDate)){
                        addErrorMessage(entity,String.format(ResManager.loadKDString("[%1$s]：余额日期不能早于受理日期[%2$s]。" , "InnerAccountInitValidator_8", "tmc-ifm-business", new Object[]{}),bankAccountNumber
                                ,DateUtils.formatString(acceptDate,"yyyy-MM-dd")));
                        // Skips the transaction queries once the acceptance-date check has failed.
                        continue;
                    }
                    // 查询最早一笔交易

                    QFilter acctQFilter = new QFilter("accountbank.id", "=", accountPkId);
                    acctQFilter.and("sourcebillid", "!=", accountPkId);
                    acctQFilter.and("sourcebilltype", "!=", "bd_accountbanks");
                    DynamicObjectCollection list = QueryServiceHelper.query("ifm_transdetail", "id,bizdate", new QFilter[]{acctQFilter}, "bizdate asc, biztime asc", 1);
                    // This branch runs when no ordinary transaction exists. The same three
                    // conditions are flipped to equality to detect an opening-balance entry that
                    // was already written.
                    if (!EmptyUtil.isNoEmpty(list)) {
                        // 查询是否已期初初始化
                        QFilter acctInitQFilter = new QFilter("accountbank.id", "=", accountPkId);
                        acctInitQFilter.and("sourcebillid", "=", accountPkId);
                        acctInitQFilter.and("sourcebilltype", "=", "bd_accountbanks");
                        if(QueryServiceHelper.exists("ifm_transdetail", new QFilter[]{acctInitQFilter})){
                            addErrorMessage(entity, ResManager.loadKDString("[%s]：已初始化。" , "InnerAccountInitValidator_1", "tmc-ifm-business", new Object[]{bankAccountNumber}));
                            continue;
                        }
                    } else {
                        // Because the earlier query sorted ascending with a limit of one, row zero
                        // is the earliest transaction. Example: a balance date of 10 March against
                        // a first transaction on 5 March fails. A first transaction on 10 March
                        // passes, because the comparison is strict.
                        Date bizdate = list.get(0).getDate("bizdate");
                        if (amountDate.after(bizdate)) {
                            addErrorMessage(entity,String.format(ResManager.loadKDString("[%1$s]：最早一笔业务的交易日期[%2$s]不能早于余额日期。", "InnerAccountInitValidator_3", "tmc-ifm-business", new Object[]{}),bankAccountNumber,
                                    DateUtils.formatString(bizdate,"yyyy-MM-dd")));
                        }
                    }
                }
            }
        }
    }
}
