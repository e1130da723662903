/* Replacement of the treasury base library (not served by any registry): only what this module calls. */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Application parameters of an organisation, read from tmc_appparameter records (app, org, name, value).
 */
public class TmcParameterHelper {

    /** True when the parameter is "1" or "true". */
    public static boolean getAppBoolParameter(String appId, long orgId, String name) {
        String value = getAppStringParameter(appId, orgId, name);
        return "1".equals(value) || "true".equals(value);
    }

    /** The parameter's value; "" when it is not set. */
    public static String getAppStringParameter(String appId, long orgId, String name) {
        DynamicObject param = BusinessDataServiceHelper.loadSingle("tmc_appparameter", "value",
                new QFilter("app", "=", appId).and("org", "=", orgId).and("name", "=", name).toArray());
        return param == null || param.getString("value") == null ? "" : param.getString("value");
    }
}
