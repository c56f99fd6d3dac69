/*
 * Static helpers with no mutable state, built around the Play Billing client. They finish
 * purchases: one-time items are consumed and the rest are acknowledged. They read price, currency
 * and id fields from ProductDetails and Purchase, match purchases against a caller's SkuInfo list,
 * and produce hex-encoded MD5 or SHA-256 digests. The price getters share one rule: a subscription
 * reads only its first offer, and within it the first pricing phase with a non-zero amount, found
 * by findRawProductPricingPhase; a one-time product reads its single offer. Results reach the
 * caller through its Function1 callback, normally later from the billing client's listener.
 */
package com.android.library.common.billinglib;

import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import kotlin.jvm.functions.Function1;

public class BillingUtil {
    
    /**
     * Wraps the token in AcknowledgePurchaseParams and forwards the client's result unchanged to
     * callback; the method returns before that result arrives.
     */
    public static void acknowledgePurchase(BillingClient billingClient, String purchaseToken, Function1<BillingResult, Void> callback) {
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();

        billingClient.acknowledgePurchase(acknowledgePurchaseParams, result -> {
            callback.invoke(result);
        });
    }

    /**
     * Lookup tables indexed by a 4-bit value from 0 to 15; bytes2HexString picks one by the
     * requested case.
     */
    private static final char[] HEX_DIGITS_UPPER = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    private static final char[] HEX_DIGITS_LOWER = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
 
    /**
     * Encodes each byte as two hex digits, high nibble first, so the output is twice the input
     * length; null or empty input yields an empty string rather than null.
     */
    private static String bytes2HexString(byte[] bytes, boolean isUpperCase) {
        if(bytes == null){
            return "";
        }
        char[] hexDigits = isUpperCase ? HEX_DIGITS_UPPER : HEX_DIGITS_LOWER;
        int digestLen = bytes.length;
        if(digestLen <= 0){
            return "";
        }
        char[] chars = new char[digestLen << 1];
        for (int i = 0, j = 0; i < digestLen; ++i) {
            // The shift keeps the sign bit, so the mask is needed. Byte 0xAB is -85; -85 >> 4 is
            // -6, and -6 & 0xF is 10, giving 'a'. The next line gives -85 & 0xF = 11, giving 'b',
            // so the byte becomes "ab".
            chars[j++] = hexDigits[(bytes[i] >> 4) & 0xF];
            chars[j++] = hexDigits[bytes[i] & 0xF];
        }
        return new String(chars);
    }

    /**
     * Finishes a purchase by type: INAPP purchases are consumed so they can be bought again, and
     * every other type is acknowledged. A null client returns without ever invoking callback, so a
     * caller waiting on it gets no result. type must be non-null, since equals is called on it.
     */
    public static void consume(BillingClient billingClient, String type, Purchase purchase, Function1<BillingResult, Void> callback) {
        if (billingClient == null) {
            return;
        }
        if (type.equals(BillingClient.SkuType.INAPP)) {
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            billingClient.consumeAsync(consumeParams, new ConsumeResultCallback(callback));
        } else {
            // An already-acknowledged purchase is not acknowledged again. It gets a synthetic OK
            // result with debug message "success", delivered synchronously on the calling thread
            // instead of through the client.
            if (purchase.isAcknowledged()) {
                BillingResult billingResult = BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.OK)
                        .setDebugMessage("success")
                        .build();
                callback.invoke(billingResult);
                return;
            }
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, result -> callback.invoke(result));

        }
    }

    /**
     * Consumes by raw token, without the null-client or type checks that consume performs; the
     * result goes through ConsumeResultCallback, as in consume.
     */
    public static void consumeAsync(BillingClient billingClient, String token, Function1<BillingResult, Void> callback) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(token)
                .build();

        billingClient.consumeAsync(consumeParams, new ConsumeResultCallback(callback));
    }

    /**
     * MD5加密字符串
     *
     * @param data 明文字符串
     * @return 16进制密文
     */
    public static String encryptMD5ToString(String data) {
        // Returns 32 lowercase hex characters for the 16-byte MD5 digest, or "" for null or empty
        // input or when the algorithm is unavailable. getBytes uses the platform default charset,
        // so the digest matches another system's only if it encodes the text the same way.
        if (data == null || data.length()==0) return "";
        return bytes2HexString(hashTemplate(data.getBytes(), "MD5"), false);
    }

    /**
     * sha256 算法
     */

    public static String encryptSha256ToString(String data) {
        // Same path as the MD5 variant, but with SHA-256, giving 64 lowercase hex characters for
        // non-empty input.
        if (data == null || data.length() == 0) return "";
        return bytes2HexString(hashTemplate(data.getBytes(), "SHA-256"), false);
    }

    /**
     * Returns the digest bytes, or null for null or empty input or when MessageDigest has no
     * provider for the algorithm. bytes2HexString turns that null into "", so callers never see
     * the exception.
     */
    private static byte[] hashTemplate(byte[] data, String algorithm) {
        if (data == null || data.length <= 0) return null;
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(data);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the first phase with a positive price in micros, skipping zero-priced phases such as
     * free trials. Returns null when the list is empty or every phase is free. Example: phases
     * priced [0, 4990000] return the second one.
     */
    private static ProductDetails.PricingPhase findRawProductPricingPhase(List<ProductDetails.PricingPhase> list) {
        for (ProductDetails.PricingPhase pricingPhase : list) {

            if (pricingPhase.getPriceAmountMicros() > 0) {
                return pricingPhase;
            }
        }
        return null;
    }


    /**
     * Returns the store-formatted price string. For a subscription only the first offer counts,
     * and within it the first paid phase. An empty offer list, or a one-time product without an
     * offer, gives "".
     */
    public static String getPrice(ProductDetails productDetails) {
        // 判断商品类型（订阅还是一次性购买）
        if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
            // 订阅类型
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
            if (!subscriptionOfferDetails.isEmpty()) {
                // 获取第一个订阅选项的价格信息
                List<ProductDetails.PricingPhase> pricingPhaseList = subscriptionOfferDetails.get(0).getPricingPhases().getPricingPhaseList();

                ProductDetails.PricingPhase pricingPhase = findRawProductPricingPhase(pricingPhaseList);
                if (pricingPhase != null) {
                    return pricingPhase.getFormattedPrice();
                }
            } else {
                return "";
            }
        } else {
            // 一次性购买类型
            ProductDetails.OneTimePurchaseOfferDetails oneTimeOffer = productDetails.getOneTimePurchaseOfferDetails();
            if (oneTimeOffer != null) {
                return oneTimeOffer.getFormattedPrice();
            } else {
                return "";
            }
        }

        // Reached only for a subscription whose first offer has no paid phase.
        return "";
    }


    /**
     * Same selection as getPrice, but returns the amount in micros, where 1,000,000 micros is one
     * currency unit; 0 means no paid price was found.
     */
    public static long getPriceAmountMicros(ProductDetails productDetails) {
        // 判断商品类型（订阅还是一次性购买）
        if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
            // 订阅类型
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
            if (!subscriptionOfferDetails.isEmpty()) {
                // 获取第一个订阅选项的价格信息
                List<ProductDetails.PricingPhase> pricingPhaseList = subscriptionOfferDetails.get(0).getPricingPhases().getPricingPhaseList();
                ProductDetails.PricingPhase pricingPhase = findRawProductPricingPhase(pricingPhaseList);
                if (pricingPhase != null) {
                    return pricingPhase.getPriceAmountMicros();
                } else {
                    return 0L;
                }
            }

        } else {
            // 一次性购买类型
            ProductDetails.OneTimePurchaseOfferDetails oneTimeOffer = productDetails.getOneTimePurchaseOfferDetails();
            if (oneTimeOffer != null) {
                return oneTimeOffer.getPriceAmountMicros();
            }
        }

        // Reached for a subscription with no offers or a one-time product with no offer.
        return 0L;
    }

    /**
     * Same selection as getPrice, but returns the currency code of the chosen offer, or "" when
     * none is found.
     */
    public static String getPriceCurrencyCode(ProductDetails productDetails) {
        // 判断商品类型（订阅还是一次性购买）
        if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
            // 订阅类型
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
            if (!subscriptionOfferDetails.isEmpty()) {
                // 获取第一个订阅选项的价格信息
                List<ProductDetails.PricingPhase> pricingPhaseList = subscriptionOfferDetails.get(0).getPricingPhases().getPricingPhaseList();
                ProductDetails.PricingPhase pricingPhase = findRawProductPricingPhase(pricingPhaseList);
                if (pricingPhase != null) {
                    return pricingPhase.getPriceCurrencyCode();
                } else {
                    return "";
                }
            }

        } else {
            // 一次性购买类型
            ProductDetails.OneTimePurchaseOfferDetails oneTimeOffer = productDetails.getOneTimePurchaseOfferDetails();
            if (oneTimeOffer != null) {
                return oneTimeOffer.getPriceCurrencyCode();
            }
        }

        return "";
    }

    public static String getProductId(ProductDetails productDetails) {
        return productDetails.getProductId();
    }

    /**
     * Only the first product id of the purchase is returned, so the matching helpers below check a
     * multi-product purchase by that one id alone.
     */
    public static String getProductId(Purchase purchase) {
        return purchase.getProducts().get(0);
    }


    /**
     * Maps the purchase state constant to its name; a null purchase, or a state outside the three
     * listed, gives "".
     */
    public static String getPurchaseState(Purchase purchase) {
        if (purchase == null) {
            return "";
        }

        switch (purchase.getPurchaseState()) {
            case Purchase.PurchaseState.PURCHASED:
                return "PURCHASED";
            case Purchase.PurchaseState.PENDING:
                return "PENDING";
            case Purchase.PurchaseState.UNSPECIFIED_STATE:
                return "UNSPECIFIED_STATE";
        }
        return "";
    }

    /**
     * Logs client presence, disConnectCountTime and readiness at error level, and only when
     * billing.isDebug is set; isReady is queried only on a non-null client.
     */
    public static void printInfos(Billing billing) {
        if (billing.isDebug) {
            Log.e("BillingV2", "billingClient is " + (billing.billingClient == null ? "null" : "not null") + " disConnectCountTime = " + billing.disConnectCountTime + " isReady " + (billing.billingClient != null && billing.billingClient.isReady()));
        }
    }

    /**
     * Collects the sku of every entry whose type equals type exactly, in list order; a null list
     * gives an empty list. Types are not normalized, so "inapp" and "inapp_comsume" are separate
     * buckets.
     */
    public static List<String> findSkuListBy(List<SkuInfo> skuInfos, String type) {
        List<String> ret = new ArrayList<>();
        if (skuInfos != null) {
            for (SkuInfo skuInfo : skuInfos) {
                if (skuInfo.type.equals(type)) {
                    ret.add(skuInfo.sku);
                }
            }
        }
        return ret;
    }

    /**
     * True when any configured sku equals the purchase's first product id; a null purchase or a
     * null list gives false.
     */
    public static boolean includePurchaseList(List<SkuInfo> skuInfos, Purchase purchase) {
        if (purchase == null) return false;
        if (skuInfos != null) {
            for (SkuInfo skuInfo : skuInfos) {
                if (skuInfo.sku.equals(getProductId(purchase))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only when the matching entry also has type "inapp_comsume"; an entry with the same sku
     * but another type does not count. The overload below does the same check for a bare product
     * id.
     */
    public static boolean isInappCmType(List<SkuInfo> skuInfos, Purchase purchase) {
        if (purchase == null) return false;
        if (skuInfos != null) {
            for (SkuInfo skuInfo : skuInfos) {
                if (skuInfo.sku.equals(getProductId(purchase)) && skuInfo.type.equals("inapp_comsume")) {
                    return true;
                }
            }
        }
        return false;
    }
    public static boolean isInappCmType(List<SkuInfo> skuInfos, String productId) {
        if (productId == null) return false;
        if (skuInfos != null) {
            for (SkuInfo skuInfo : skuInfos) {
                if (skuInfo.sku.equals(productId) && skuInfo.type.equals("inapp_comsume")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the display price from micros and a currency symbol rather than the store's formatted
     * string, using the same offer and phase selection as getPrice.
     */
    public static String getDefinePrice(ProductDetails productDetails) {
        // 判断商品类型（订阅还是一次性购买）
        float amount = 0f;
        String symbol = "";
        if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
            // 订阅类型
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
            if (!subscriptionOfferDetails.isEmpty()) {
                // 获取第一个订阅选项的价格信息
                List<ProductDetails.PricingPhase> pricingPhaseList = subscriptionOfferDetails.get(0).getPricingPhases().getPricingPhaseList();
                ProductDetails.PricingPhase pricingPhase = findRawProductPricingPhase(pricingPhaseList);
                if (pricingPhase != null) {
                    // Example: 4990000 micros divided by 1000000f gives 4.99.
                    amount = pricingPhase.getPriceAmountMicros() / 1000000f;
                    symbol = getSymbol(pricingPhase.getPriceCurrencyCode());
                }
            }
        } else {
            ProductDetails.OneTimePurchaseOfferDetails oneTimeOffer = productDetails.getOneTimePurchaseOfferDetails();
            // 一次性购买类型
            if (oneTimeOffer != null) {
                amount = oneTimeOffer.getPriceAmountMicros() / 1000000f;
                symbol = getSymbol(oneTimeOffer.getPriceCurrencyCode());
            }
        }
        // With USD and 4990000 micros this yields "$4.99" in a locale whose USD symbol is "$".
        // When no offer is found, symbol stays "" and amount stays 0, giving "0.00". String.format
        // uses the default locale, so the decimal separator can be a comma.
        return String.format("%s%.2f", symbol, amount);
    }

    /**
     * Currency.getInstance throws for an unknown code and for null. The symbol is looked up for
     * the default locale, so the same code can render differently, for example "US$" versus "$".
     */
    public static String getSymbol(String currencyCode) {
        Currency currency = Currency.getInstance(currencyCode);
        return currency.getSymbol();
    }

    /**
     * True when the calling thread's Looper is the main Looper; a thread without a Looper gets
     * null, which compares false.
     */
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Turns a BillingResponseCode into its constant name for logs. Codes not listed, such as
     * SERVICE_DISCONNECTED or FEATURE_NOT_SUPPORTED, keep the "Unknown code:" text with the number
     * appended.
     */
    public static String getStringResponseCode(int code) {
        String responseDesc = "Unknown code:" + code;
        switch (code) {
            case BillingClient.BillingResponseCode.OK:
                responseDesc = "OK";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                responseDesc = "USER_CANCELED";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                responseDesc = "SERVICE_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                responseDesc = "BILLING_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                responseDesc = "ITEM_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                responseDesc = "DEVELOPER_ERROR";
                break;
            case BillingClient.BillingResponseCode.ERROR:
                responseDesc = "ERROR";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                responseDesc = "ITEM_ALREADY_OWNED";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                responseDesc = "ITEM_NOT_OWNED";
                break;
            default:
                break;
        }
        return responseDesc;
    }

    /**
     * Any non-null purchase that is not PENDING and has a non-empty token counts as purchased, so
     * UNSPECIFIED_STATE passes too. BillingV3.Util.isPurchased leaves out the token check.
     */
    public static boolean isPurchased(Purchase purchase) {
        return purchase != null && purchase.getPurchaseState() != Purchase.PurchaseState.PENDING && !TextUtils.isEmpty(purchase.getPurchaseToken());
    }
}
