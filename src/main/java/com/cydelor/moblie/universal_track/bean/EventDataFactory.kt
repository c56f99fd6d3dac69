/*
 * Builds EventData for revenue and purchase events by filling a CustomEventData with the event
 * token as its key and a Bundle of parameters. Optional inputs are added only when they are
 * present and non-empty. Caller-supplied extended parameters are copied in last, so a matching key
 * overwrites a value set earlier.
 */
package com.cydelor.moblie.universal_track.bean

import android.os.Bundle
import android.text.TextUtils

/**
 * 以下用来封装常用的 事件实体bean
 */
object EventDataFactory {

    /**
     * 上报收入事件时EventData 参数示例
     * @param amount double 事件价格（可选）--> 当存在时必须 >0
     * @param currency String 货币单位（可选）--> 当 amount 存在时也存在
     * @param orderNum 订单号 (可选)
     * @param extendedParams 扩展参数（可选）
     */
    fun createRevenueEvent(eventToken: String,
                           amount: Double?,
                           currency: String?,
                           orderNum: String?,
                           extendedParams: Map<String, String>?): EventData {
        return CustomEventData().apply {
            this.eventKey = eventToken
            val bundle = Bundle()
            // Price and currency go in only together. For example, amount 9.99 with currency "USD"
            // adds price=9.99 and currency=USD, while amount 0, a negative amount or an empty
            // currency adds neither.
            if (amount != null && amount > 0 && !TextUtils.isEmpty(currency)) {
                bundle.putDouble("price", amount)
                bundle.putString("currency", currency)
            }
            //orderNum
            if (!TextUtils.isEmpty(orderNum)) {
                bundle.putString("order_num", orderNum)
            }
            // Every extended entry is stored as a string, and a key such as "currency" or
            // "order_num" replaces the value put above.
            extendedParams?.also {
                if (it.isNotEmpty()) {
                    for (key in it.keys) {
                        bundle.putString(key, it[key])
                    }
                }
            }
            this.params = bundle
        }
    }

    /**
     * 购买事件eventData 参数示例
     * @param amount double 事件价格（可选）--> 当存在时必须 >0
     * @param currency String 货币单位（可选）--> 当 amount 存在时也存在
     * @param orderNum 订单号 (可选)
     * @param extendedParams 扩展参数（可选）
     */
    fun createPurchaseEvent(eventToken: String,
                            amount: Double?,
                            currency: String?,
                            orderNum: String?,
                            source: String?,
                            extendedParams: Map<String, String>?): EventData {
        return CustomEventData().apply {
            this.eventKey = eventToken
            val bundle = Bundle()
            // Same rule as for the revenue event, but the amount is stored under "value" instead
            // of "price".
            if (amount != null && amount > 0 && !TextUtils.isEmpty(currency)) {
                bundle.putDouble("value", amount)
                bundle.putString("currency", currency)
            }
            //orderNum
            if (!TextUtils.isEmpty(orderNum)) {
                bundle.putString("order_num", orderNum)
            }
            // source is added only for purchase events, and only when it is non-empty.
            if (!TextUtils.isEmpty(source)) {
                bundle.putString("source", source)
            }
            extendedParams?.also {
                if (it.isNotEmpty()) {
                    for (key in it.keys) {
                        bundle.putString(key, it[key])
                    }
                }
            }
            this.params = bundle
        }
    }
}
