/*
 * Defines the binder contract for sending an event to EventService across processes, in the shape
 * of an AIDL interface. Stub decodes incoming transactions and dispatches them, Proxy encodes a
 * call on the caller's side, and asInterface picks one or the other. Both sides must agree on the
 * descriptor, the transaction codes and the parcel order: tag, then a 1/0 presence flag, then the
 * data's own fields.
 */
package com.cydelor.moblie.universal_track.service

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.RemoteException
import android.text.TextUtils

import com.cydelor.moblie.universal_track.UniversalTracker
import com.cydelor.moblie.universal_track.bean.CommendData
import com.cydelor.moblie.universal_track.bean.EventData

interface IEventInterface : IInterface {
    @Throws(RemoteException::class)
    fun trackEvent(eventChannelTag: String?, data: EventData?)

    abstract class Stub : Binder(), IEventInterface {
        init {
            // Registering the descriptor lets queryLocalInterface find this object when caller and
            // service share a process.
            attachInterface(this, DESCRIPTOR)
        }

        override fun onTransact(
            code: Int,
            data: Parcel,
            reply: Parcel?,
            flags: Int
        ): Boolean {
            when (code) {
                IBinder.INTERFACE_TRANSACTION -> {
                    // Answers getInterfaceDescriptor calls made on this binder.
                    reply!!.writeString(DESCRIPTOR)
                    return true
                }
                TRANSACTION_trackEvent -> {
                    // Throws SecurityException when the parcel's interface token differs from
                    // DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR)
                    val eventChannelTag = data.readString()
                    val eventData: EventData?
                    eventData = if (0 != data.readInt()) {
                        EventData(data)
                    } else {
                        null
                    }
                    trackEvent(eventChannelTag, eventData)
                    reply!!.writeNoException()
                    return true
                }
                TRANSACTION_commend -> {
                    data.enforceInterface(DESCRIPTOR)
                    val eventChannelTag = data.readString()
                    val commendData: CommendData?
                    commendData = if (0 != data.readInt()) {
                        CommendData(data)
                    } else {
                        null
                    }
                    // Commands are checked here, not in an overridable method. An empty tag,
                    // missing data or an empty command name is dropped, but a reply with no
                    // exception is still written.
                    if (TextUtils.isEmpty(eventChannelTag) || commendData == null || TextUtils.isEmpty(commendData.commendName)) {
                        "Invalid params commendChannelTag or commendData or exeCommend is null"
                    } else {
                        // 真正进行 指令处理
                        UniversalTracker.getInstance().trackCommend(eventChannelTag!!, commendData)
                    }
                    reply!!.writeNoException()
                    return true
                }
                else -> return super.onTransact(code, data, reply, flags)
            }
        }

        override fun asBinder(): IBinder {
            return this
        }

        @Throws(RemoteException::class)
        abstract override fun trackEvent(eventChannelTag: String?, data: EventData?)

        // 跨进程时对远端 binder 的包装
        private class Proxy(private val remote: IBinder) : IEventInterface {
            override fun asBinder(): IBinder {
                return remote
            }

            // Writes what onTransact reads for TRANSACTION_trackEvent and sends it to the other process.
            override fun trackEvent(eventChannelTag: String?, data: EventData?) {
                val parcel = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR)
                    parcel.writeString(eventChannelTag)
                    if (data != null) {
                        parcel.writeInt(1)
                        data.writeToParcel(parcel, 0)
                    } else {
                        parcel.writeInt(0)
                    }
                    // Flags 0 makes a two-way call, so this blocks until the remote onTransact
                    // returns.
                    remote.transact(TRANSACTION_trackEvent, parcel, reply, 0)
                    // Rethrows, on this side, an exception that the remote side wrote into the
                    // reply.
                    reply.readException()
                } finally {
                    // Both parcels come from a pool and are returned to it even if transact
                    // throws.
                    reply.recycle()
                    parcel.recycle()
                }
            }
        }

        companion object {
            private const val DESCRIPTOR = "com.cydelor.moblie.universal_track.service.IEventInterface"
            /**
             * Stub chooses the method by this code, so the numbers must stay the same in every
             * caller.
             */
            const val TRANSACTION_trackEvent = IBinder.FIRST_CALL_TRANSACTION

            const val TRANSACTION_commend = IBinder.FIRST_CALL_TRANSACTION + 1

            /**
             * Returns the local Stub when the binder lives in this process, so calls run directly
             * without parceling; otherwise it wraps the binder in a Proxy that parcels each call.
             */
            fun asInterface(binder: IBinder): IEventInterface {
                val localInterface = binder.queryLocalInterface(DESCRIPTOR)
                return if (localInterface != null && localInterface is IEventInterface) {
                    localInterface
                } else {
                    Proxy(binder)
                }
            }
        }

    }

}
