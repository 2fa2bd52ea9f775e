/*
 * Immutable holder for the values of one payment broadcast, kept by PaymentBroadcastReceiver until
 * backToCp uses packageName to return to the calling app.
 */
package com.dalnorix.senwei.app.payment;

public class PaymentHelper {
    public final String cpId;
    public final String sessionId;
    /**
     * 返回的cp包名
     */
    public final String packageName;
    public final String products;
    /**
     * 额外数据
     */
    public final String exData;

    public PaymentHelper(String cpId, String sessionId, String packageName, String products, String exData) {
        this.cpId = cpId;
        this.sessionId = sessionId;
        this.packageName = packageName;
        this.products = products;
        this.exData = exData;
    }
}
