/*
 * Rejects the whole pre-close operation when more than one inner account is selected; a single or
 * empty selection passes.
 */
package kd.tmc.ifm.business.validator.inneracct;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @Description 内部账户账户销户校验器；
 */
public class InnerAcctPreCloseValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		// The parent selector list is not kept, so the returned list asks only for acctstatus.
		super.getSelector();
		List<String> selector = new ArrayList<>();
		selector.add("acctstatus");
		return selector;
	}

	/**
	 * @Description 只允许单条数据操作，批量选择时直接抛出异常。
	 */
	@Override
	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		// Throwing here stops the whole batch instead of marking a single entity.
		if (dataEntity.length > 1)
			throw new KDBizException(ResManager.loadKDString("不支持批量操作，请重新选择数据。", "InnerAcctPreCloseValidator_0", "tmc-ifm-business", new Object[0]));
	}
}
