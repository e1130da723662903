/* Replacement of the treasury base library (not served by any registry): only what this module calls. */
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Base of the validators: validates all the bills of the operation at once.
 */
public abstract class AbstractTmcBizOppValidator extends AbstractValidator {

    /** The fields the validator reads; a new list each call. */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    @Override
    public void validate() {
        validate(getDataEntities());
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities);
}
