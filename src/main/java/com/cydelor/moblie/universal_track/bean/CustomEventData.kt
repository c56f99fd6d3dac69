package com.cydelor.moblie.universal_track.bean

/** The EventData that the app's own events are built as (EventDataFactory, BillingEvent). */
class CustomEventData : EventData()
