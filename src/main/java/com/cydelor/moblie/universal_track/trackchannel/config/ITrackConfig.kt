package com.cydelor.moblie.universal_track.trackchannel.config

/** A channel's configuration (Adjust, Facebook, Firebase). */
interface ITrackConfig
