package com.melnetor.gallery.messageevent

/** Asks the screen to make sure its data is still valid. */
class EnsureDataValidEvent
