/*
 * Flattens a completed Purchase and its ProductInfo into plain fields that SendService serializes
 * into a JSON report; the source objects are kept as well, for toString. The constructor fills
 * every field from the two inputs, while idfa, firebaseid and afid stay null until the caller sets
 * them.
 */
package com.android.library.common.billinglib;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

public class PurchaseInfo {
    public String orderId;
    public String productId;
    public String price;//支付价格
    public int productNum = 1;//商品购买数量 默认为1
     public String currency;//支付货币
    //true 买断  false 订阅
    public boolean ifBuyOut;
    //支付完成时间
    public long purchaseTime;
    //付款令牌
    public String purchaseToken;
    //订单id的MD5
    public String token;
    // 收入
    public String revenue;
    public String quantity = "1"; //购买数量
    public String idfa;
    public String firebaseid;
    public String afid;

    public Purchase purchase;
    public ProductInfo productDetails;

    /**
     * 上传数据
     * @param purchase 支付完成后的purchase
     * @param productDetails 商品信息
     */
    public PurchaseInfo(Purchase purchase, ProductInfo productDetails){
        orderId = purchase.getOrderId();
        this.productId = productDetails.getProductId();
        // Price and revenue hold the same value: micros divided by 1000000f, then turned into a
        // String, so 4990000 micros gives "4.99".
        price = String.valueOf(productDetails.getPriceAmountMicros()/1000000f);
        productNum = 1;
        currency = productDetails.getPriceCurrencyCode();
        // True only for type INAPP; subscriptions and any other type give false.
        ifBuyOut = productDetails.getProductType().equals(BillingClient.SkuType.INAPP);
        purchaseTime = purchase.getPurchaseTime();
        purchaseToken = purchase.getPurchaseToken();
        // The 32 lowercase hex characters of the order id's MD5 digest, or "" when the order id is
        // null or empty.
        token = getMD5(purchase.getOrderId());
        revenue = String.valueOf(productDetails.getPriceAmountMicros()/1000000f);
        quantity = "1";
        this.purchase = purchase;
        this.productDetails = productDetails;

    }

    private String getMD5(String data){
        return BillingUtil.encryptMD5ToString(data);
    }
    /**
     * Two reports are equal when both order id and purchase token match. Anything that is not a
     * PurchaseInfo falls through to Object.equals, which compares identity and so gives false
     * here.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof PurchaseInfo){
            PurchaseInfo compare = (PurchaseInfo)obj;
            return orderId.equals(compare.orderId) && purchaseToken.equals(compare.purchaseToken);
        }
        return super.equals(obj);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("orderId:");
        sb.append(orderId);
        sb.append(",");

        sb.append("productId:");
        sb.append(productId);
        sb.append(",");

        sb.append(" price:");
        sb.append(price);

        sb.append(",");
        sb.append("currency:");
        sb.append(currency);

        sb.append("ifBuyOut:");
        sb.append(ifBuyOut);

        sb.append(",");
        sb.append("purchaseTime:");
        sb.append(purchaseTime);

        sb.append(",");
        sb.append("purchaseToken:");
        sb.append(purchaseToken);

        sb.append(",");
        sb.append("token:");
        sb.append(token);

        sb.append(", purchase:");
        sb.append(purchase);

        sb.append(",");
        sb.append("productDetails:");
        sb.append(productDetails);
        return sb.toString();
    }
}
