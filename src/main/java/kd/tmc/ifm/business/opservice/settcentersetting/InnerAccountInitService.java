/*
 * Initializes inner account opening balances. Bank accounts for every record's inner account are
 * loaded in one query, and the operation fails if none match. Each record not yet initialized is
 * marked initialized and gets an opening transaction detail for its bank account, with the
 * record's currency, amount and date. The marked records are then saved together. After that, the
 * settlement center setting of the first marked record's finance org is flagged as having its
 * inner accounts initialized.
 */
package kd.tmc.ifm.business.opservice.settcentersetting;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.helper.InitInnerAcctBalanceHelper;

public class InnerAccountInitService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(InnerAccountInitService.class);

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

    @Override
    public void process(DynamicObject[] dts) throws KDException {
        // 根据内部账户id查询银行账户
        List<Object> innerAcctIdList = Stream.of(dts).map(v -> v.get("inneraccount.id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("inneracct.id", "in", innerAcctIdList);
        DynamicObject[] acctBanks = TmcDataServiceHelper.load("bd_accountbanks", "id,inneracct.id,company,openorg,bank, scorg", new QFilter[] {qFilter});
        // Fails only when the query matched no bank account at all for any record in the batch.
        if (acctBanks == null || acctBanks.length == 0) {
            logger.error("内部账户初始化异常在银行账户表数据匹配不到银行账户");
            throw new KDBizException(ResManager.loadKDString("内部账户初始化异常。", "InnerAccountInitService_0", "tmc-ifm-business", new Object[0]));
        }
        // If two bank accounts point to the same inner account, the merge function keeps the one
        // loaded later.
        Map<Long, DynamicObject> inneracct2AcctbankMap = Arrays.asList(acctBanks).stream().collect(
                Collectors.toMap(e -> e.getLong("inneracct.id"), Function.identity(), (v1, v2) -> v2));

        List<DynamicObject> initSet = new ArrayList<>(dts.length);
        for (DynamicObject initDO : dts) {
            boolean isInit = initDO.getBoolean("isinit");
            // Records already initialized are skipped, so running the operation again creates no
            // second opening detail for them and does not save them again.
            if (isInit) {
                continue;
            }

            long innerAcctId = initDO.getLong("inneraccount.id");
            DynamicObject acctBank = inneracct2AcctbankMap.get(innerAcctId);

            BigDecimal amount = initDO.getBigDecimal("amount");
            Date amountDate = (Date)initDO.get("amountdate");
            DynamicObject currency = (DynamicObject)initDO.get("currency");
            // 1、保存是否初始化设置为是
            initDO.set("isinit", "1");
            initSet.add(initDO);

            // 2、生成内部账户交易流水
            InitInnerAcctBalanceHelper.createInitTransDetail(acctBank, currency, amount, amountDate);
        }

        // All newly marked records are written in one save call after the loop, once every opening
        // detail has been created.
        SaveServiceHelper.save(initSet.toArray(new DynamicObject[0]));

        updateSettleCenterSetting(initSet);
    }

    private void updateSettleCenterSetting(List<DynamicObject> initSet) {
        // 没有新初始化的内部账户时无需更新
        if (initSet.isEmpty()) {
            return;
        }
        // Only the first record's finance org is used, so a batch spanning several settlement
        // centers updates the setting of just one of them.
        DynamicObject innerAcct = (DynamicObject)initSet.get(0).get("inneraccount");
        DynamicObject finOrg = (DynamicObject)innerAcct.get("finorg");

        DynamicObject[] scDbObjs = BusinessDataServiceHelper.load("ifm_settcentersetting",
                "id,inneraccinit,modifier,modifytime",
                new QFilter[] {new QFilter("settlecenter.id", "=", finOrg.getPkValue())});
        // A settlement center with no setting has nothing to update; if several are loaded, only
        // the first is changed.
        if (EmptyUtil.isEmpty(scDbObjs)) {
            return;
        }

        DynamicObject scDbObj = scDbObjs[0];
        scDbObj.set("inneraccinit", "1");
        // The change is stamped with the current request user and the server's current time.
        scDbObj.set("modifier", RequestContext.get().getCurrUserId());
        scDbObj.set("modifytime", new Date());

        SaveServiceHelper.save(new DynamicObject[] {scDbObj});
    }
}
