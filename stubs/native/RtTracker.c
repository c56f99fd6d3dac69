/*
 * Stand-in for libRtTracker, the native face tracker behind com.cydelor.rttracker.RtFaceTracker (not in the
 * repository): the JNI methods that RtFaceTracker calls. It finds the face of each frame afresh with
 * libRtFacialOutline, in BGR frames only, and fills in the first face box; head pose, points, masks and the
 * rotate mode are left alone.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

int rt_skin_box(const unsigned char *bgr, int width, int height, int step, int min_size, int box[4]);

enum { DATA_TYPE_BGR = 2 };

typedef struct {
    int min_face_size;
    int step;
} Tracker;

JNIEXPORT jlong JNICALL Java_com_cydelor_rttracker_RtFaceTracker_init(JNIEnv *env, jobject self, jobject context,
        jboolean print_log, jint num_thread, jint min_face_size, jint use_frame_count, jboolean usys_face_detect,
        jint precision_level, jboolean use_iris)
{
    Tracker *tracker = calloc(1, sizeof(Tracker));
    if (tracker == NULL) return 0;
    tracker->min_face_size = min_face_size;
    /* Precision 0 looks at every third pixel, 1 at every second, 2 and above at all. */
    tracker->step = precision_level >= 2 ? 1 : precision_level == 1 ? 2 : 3;
    return (jlong) (intptr_t) tracker;
}

/* Each frame is looked at on its own: there is nothing to forget, and smooth video tracks as pictures do. */
JNIEXPORT jint JNICALL Java_com_cydelor_rttracker_RtFaceTracker_reset(JNIEnv *env, jobject self, jlong handle)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_cydelor_rttracker_RtFaceTracker_setTrackMode(JNIEnv *env, jobject self,
        jlong handle, jboolean smooth_video)
{
    return 0;
}

/* Answers the number of faces found (0 or 1) and writes the first one's box into faceRect[0]. */
JNIEXPORT jint JNICALL Java_com_cydelor_rttracker_RtFaceTracker_track(JNIEnv *env, jobject self, jlong handle,
        jbyteArray frame, jint width, jint height, jint data_type, jint rotate_mode, jobjectArray face_rect,
        jint face_num, jobjectArray head_pose, jobjectArray face_action, jobjectArray light_points,
        jobjectArray deform_points, jobjectArray skin_mask, jboolean use_usys_face_detect,
        jobjectArray key_mesh_points)
{
    Tracker *tracker = (Tracker *) (intptr_t) handle;
    if (data_type != DATA_TYPE_BGR || face_num < 1) return 0;
    int box[4];
    jbyte *pixels = (*env)->GetByteArrayElements(env, frame, NULL);
    int found = rt_skin_box((const unsigned char *) pixels, width, height, tracker->step, tracker->min_face_size, box);
    (*env)->ReleaseByteArrayElements(env, frame, pixels, JNI_ABORT);
    if (!found) return 0;
    jobject rect = (*env)->GetObjectArrayElement(env, face_rect, 0);
    jclass rect_class = (*env)->GetObjectClass(env, rect);
    (*env)->SetIntField(env, rect, (*env)->GetFieldID(env, rect_class, "left", "I"), box[0]);
    (*env)->SetIntField(env, rect, (*env)->GetFieldID(env, rect_class, "top", "I"), box[1]);
    (*env)->SetIntField(env, rect, (*env)->GetFieldID(env, rect_class, "right", "I"), box[2]);
    (*env)->SetIntField(env, rect, (*env)->GetFieldID(env, rect_class, "bottom", "I"), box[3]);
    return 1;
}

JNIEXPORT void JNICALL Java_com_cydelor_rttracker_RtFaceTracker_unInit(JNIEnv *env, jobject self, jlong handle)
{
    free((Tracker *) (intptr_t) handle);
}
