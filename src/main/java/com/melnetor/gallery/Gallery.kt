/*
 * Fluent builder that collects picker settings in a Property and launches an Activity with them.
 * exec points the intent at the given Activity class and stores the Property in a process-wide
 * static map under the intent's hashCode. It then puts that key in the intent extras, so the
 * launched screen can fetch the Property with getProperty; entries stay until clearProperty or
 * clear removes them.
 */
package com.melnetor.gallery

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import com.melnetor.gallery.version2.AbstractTypeItem
import com.melnetor.gallery.version2.GalleryActivity

// 选图的入口类
open class Gallery private constructor(val property: Property) {

    companion object {

        private val mMapProperty: MutableMap<Int,Property> = HashMap()

        @JvmStatic
        fun build(type:Int):Gallery {
            val property = Property()
            property.type = type
            return Gallery(property)
        }

        fun clear() {
            mMapProperty.clear()
        }

        @JvmStatic
        fun clearProperty(key: Int): Boolean {
            return mMapProperty.remove(key)!=null
        }

        @JvmStatic
        fun getProperty(key: Int): Property? {
            return mMapProperty[key]
        }

        fun putProperty(key: Int, property: Property) {
            mMapProperty.put(key,property)
        }

    }

    /**
     * Skips an item already in the list by equals; the list overload below adds without that
     * check.
     */
    fun add(abstractTypeItem: AbstractTypeItem): Gallery {
        if(!property.iTypeItemList.contains(abstractTypeItem)) {
            property.iTypeItemList.add(abstractTypeItem)
        }
        return this
    }

    fun add(iTypeItemList: List<AbstractTypeItem>): Gallery {
        property.iTypeItemList.addAll(iTypeItemList)
        return this
    }

    fun addIntent(intent: Intent): Gallery {
        property.intent = intent
        return this
    }

    /**
     * Stores the value in a static field of GalleryActivity shared by every launch, not in this
     * Property.
     */
    fun addExtra(any:Any): Gallery {
        GalleryActivity.mExtraData = any
        return this
    }

    fun preferVideo(preferVideo: Boolean): Gallery {
        // On API 34 and above the argument is ignored and preferVideo is always false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            property.preferVideo = false
        }else {
            property.preferVideo = preferVideo
        }
        return this
    }

    // requestCode 小于 0 时不需要返回结果
    fun exec(context: Context, requestCode:Int, activityClass: Class<*>) {
        if (context !is Activity) throw IllegalArgumentException("context must be Activity instance !")

        if (property.intent ==null) {
            property.intent = Intent(context,activityClass)
        }else{
            property.intent!!.setClass(context,activityClass)
        }
        // Reusing the same Intent object for a second exec yields the same key and replaces the
        // stored Property.
        val key = property.intent?.hashCode() ?: 0
        putProperty(key,property)
        property.intent!!.putExtra(Property.KEY,key)
        if(requestCode < 0) {
            context.startActivity(property.intent)
        }else {
            context.startActivityForResult(property.intent,requestCode)
        }
    }

}
