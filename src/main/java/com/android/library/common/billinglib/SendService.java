/*
 * Reports a purchase to a billing endpoint. sendBillingVerify turns a PurchaseInfo into a JSON
 * body and posts it through a Retrofit ApiService, logging the outcome and returning nothing to
 * the caller. setHost owns the ApiService and rebuilds it only when the host changes. The
 * constructor sets the default host, so mApiService exists before any send.
 */
package com.android.library.common.billinglib;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cydelor.common.network.RetrofitFactory;
import com.cydelor.common.utils.ContextInit;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class SendService {
    private String host;
    private ApiService mApiService;

    public interface ApiService {
        @POST("/new/billing/inAppBillingVerify/android/report")
        Call<ResponseBody> sendSubscribeInfo(@Body RequestBody jsonObject);
    }

    public SendService() {
        setHost("https://billing-report.example");
    }

    /**
     * Optional ids are left out when empty rather than sent blank. Android's JSONObject.put drops
     * a key whose value is null, so a null orderId or price is omitted too. On JSONException, the
     * fields put so far are still returned.
     */
    private String generateRequestBody(PurchaseInfo purchaseInfo) {
        JSONObject object = new JSONObject();
        try {
            object.put("orderId", purchaseInfo.orderId);
            object.put("productId", purchaseInfo.productId);
            object.put("price", purchaseInfo.price);//支付价格
            object.put("productNum", purchaseInfo.productNum);//商品购买数量 默认为1
            object.put("currency", purchaseInfo.currency);//支付货币
            //true 买断  false 订阅
            object.put("ifBuyOut", purchaseInfo.ifBuyOut);
            //支付完成时间
            object.put("purchaseTime", purchaseInfo.purchaseTime);
            //付款令牌
            object.put("purchaseToken",purchaseInfo.purchaseToken);
            object.put("token", purchaseInfo.token);
            // 收入
            object.put("revenue", purchaseInfo.revenue);
            object.put("quantity",purchaseInfo.quantity);
            if(!TextUtils.isEmpty(purchaseInfo.idfa)){
                object.put("idfa",purchaseInfo.idfa);
            }
            if(!TextUtils.isEmpty(purchaseInfo.firebaseid)){
                object.put("firebaseid",purchaseInfo.firebaseid);
            }
            if(!TextUtils.isEmpty(purchaseInfo.afid)){
                object.put("afid",purchaseInfo.afid);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }


    public String getHost() {
        return this.host;
    }

    public void sendBillingVerify(Context context, PurchaseInfo purchaseInfo){
        if(purchaseInfo ==null){
            Log.e("SendService","skuDetails == null");
            return;
        }
        // ContextInit receives the context before the request is built and sent.
        ContextInit.init(context);
        String bodyStr = generateRequestBody(purchaseInfo);
        // Body logging follows the Billing singleton's debug flag, not any setting of this class.
        if(Billing.getInstance().isDebug){
            Log.e("SendService","bodyStr = "+bodyStr);
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), bodyStr);

        // enqueue returns at once; success or failure reaches only the log, never the caller.
        retrofit2.Call<ResponseBody> requestCall = this.mApiService.sendSubscribeInfo(requestBody);
        requestCall.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                //失败
                Log.e("SendService","onFailure " +t.toString());

            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // For a non-2xx response body() is null, so reading it throws; the catch prints
                // the error and the status line below is still logged. string() reads the body
                // once and closes it.
                if(response!=null){
                    try {
                        Log.e("SendService", "body "+ response.body().string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Log.e("SendService","response "+ response.toString());
                }
            }
        });
    }

    public void setHost(String host) {
        // Comparing first avoids building a new Retrofit service when the same host is set again.
        if (this.host == null || !this.host.equals(host)) {
            this.host = host;
            mApiService = RetrofitFactory.getRetrofit(host).create(ApiService.class);
        }

    }

}
