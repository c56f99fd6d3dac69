/*
 * Settings for one picker launch: the media kinds to query as bit flags, type items, camera, video
 * and recent-layout switches, and the launch Intent. clone gives a new Property with its own list
 * holding the same items and the same Intent reference.
 */
package com.melnetor.gallery

import android.content.Intent
import androidx.annotation.IntDef
import com.melnetor.gallery.version2.AbstractTypeItem

/**
 * 选图页面的配置属性类
 */
class Property {

    companion object {
        //启动选图Activity的Intent key值
        const val KEY = "uniquekey"

        //选图Activity MediaType 类型 用于显示不同类型的图片
        const val NONE = 0
        /**
         * Values are ONLY_PHOTO 1, ONLY_VIDEOS 16, ALL 17 and ONLY_PORTRAIT 9, since shl and or
         * evaluate left to right; ALL and ONLY_PORTRAIT both carry the photo bit.
         */
        const val ONLY_PHOTO = 0x1
        const val ONLY_VIDEOS = 0x1 shl 4
        const val ALL = ONLY_PHOTO or ONLY_VIDEOS
        const val ONLY_PORTRAIT = 0x1 shl 3 or ONLY_PHOTO
    }

    @JvmField
    var iTypeItemList: MutableList<AbstractTypeItem> = ArrayList()

    /*
    * 图片类型 表示该[Property]配置要求选图Activity中查询的图片的类型
    *   ONLY_PHOTO  0x1:存储（照片）媒体类型
        ONLY_PORTRAIT   0x1 shl 3:人像（照片）媒体类型
        ONLY_VIDEOS  0x1 shl 4:存储（视频）媒体类型
        NONE 0x0 默认类型
    * */
    @MediaMode
    @JvmField
    var type: Int = NONE
    @JvmField
    var enableCamera = false  //是否启用相机
    var intent: Intent? = null //启动选图Activity的启动Intent
    @JvmField
    var preferVideo = false//是否优先选择视频
    @JvmField
    var enableRecentLayout = true

    fun clone():Property {
        val property = Property()
        property.enableCamera = enableCamera
        property.preferVideo = preferVideo
        property.type = type
        property.iTypeItemList.addAll(iTypeItemList)
        property.intent = intent
        property.enableRecentLayout = enableRecentLayout
        return property
    }

    @IntDef(ALL, ONLY_PHOTO, ONLY_VIDEOS, ONLY_PORTRAIT, NONE)
    @Retention(AnnotationRetention.SOURCE)
    annotation class MediaMode


}
