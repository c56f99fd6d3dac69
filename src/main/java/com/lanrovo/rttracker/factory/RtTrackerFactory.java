/*
 * Bridge factory that returns the object from RtTrackerDetectHelper.getInstance() for detection
 * and the tracker from TrackerProvider, so code using the bridge interfaces gets these concrete
 * implementations.
 */
package com.lanrovo.rttracker.factory;

import com.lanrovo.rttracker.detect.RtTrackerDetectHelper;
import com.cydelor.mediabridgelib.abstractor.IBridgeFactory;
import com.cydelor.mediabridgelib.detect.IDetectInterface;
import com.cydelor.mediabridgelib.detect.ITracker;

import tracker.TrackerProvider;

public class RtTrackerFactory implements IBridgeFactory {
    @Override
    public final IDetectInterface getDetectInstance() {
        return RtTrackerDetectHelper.getInstance();
    }

    @Override
    public final ITracker getTrackerInstance() {
        return TrackerProvider.getTracker();
    }
}
