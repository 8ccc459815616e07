/*
 * Binds collectErrorLog, which takes an error detail string, to a remote method name through
 * ApiMethod.
 */
package app.alipay;

import app.annotations.ApiMethod;

public interface ErrorLogApi {

    @ApiMethod(value = "alipay.security.errorLog.collect")
    String collectErrorLog(String errorDetail);
}
