/*
 * Stand-in for the positioning SDK's native core (libmultiplatform), which this project can't
 * have. It keeps the few native objects that the Kotlin classes hand to it or read from it: the
 * network service, AR locations and HTTP responses, each behind a CppSharedPtr handle. The
 * NativeCore functions are the core's side that a test plays: it makes an AR location, and reads a
 * response back from its handle.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct { jobject service; } network_service;
typedef struct { jfloat x, y, z; jboolean valid; } ar_location;
typedef struct { char *message, *response_string, *stack_traces; jint http_response_code; } api_response;

static jobject to_shared_ptr(JNIEnv *env, void *object) {
    jclass cls = (*env)->FindClass(env, "com/brabevel/core/util/CppSharedPtr");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(J)V");
    return (*env)->NewObject(env, cls, init, (jlong) (intptr_t) object);
}

static void *from_shared_ptr(JNIEnv *env, jobject ptr) {
    jfieldID handle = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, ptr), "nativeHandle", "J");
    return (void *) (intptr_t) (*env)->GetLongField(env, ptr, handle);
}

static char *copy_string(JNIEnv *env, jstring value) {
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

JNIEXPORT jobject JNICALL Java_com_brabevel_core_connectivity_NetworkService_create0(JNIEnv *env, jobject self) {
    network_service *service = malloc(sizeof *service);
    service->service = (*env)->NewGlobalRef(env, self);
    return to_shared_ptr(env, service);
}

JNIEXPORT jobject JNICALL Java_com_brabevel_core_connectivity_ApiResponse_create0(
        JNIEnv *env, jobject self, jstring message, jstring response_string, jint code, jstring stack_traces) {
    api_response *response = malloc(sizeof *response);
    response->message = copy_string(env, message);
    response->response_string = copy_string(env, response_string);
    response->stack_traces = copy_string(env, stack_traces);
    response->http_response_code = code;
    return to_shared_ptr(env, response);
}

JNIEXPORT jboolean JNICALL Java_com_brabevel_core_positioning_model_ARLocation_isValid0(JNIEnv *env, jobject self, jobject ptr) {
    return ((ar_location *) from_shared_ptr(env, ptr))->valid;
}

JNIEXPORT jfloat JNICALL Java_com_brabevel_core_positioning_model_ARLocation_getX0(JNIEnv *env, jobject self, jobject ptr) {
    return ((ar_location *) from_shared_ptr(env, ptr))->x;
}

JNIEXPORT jfloat JNICALL Java_com_brabevel_core_positioning_model_ARLocation_getY0(JNIEnv *env, jobject self, jobject ptr) {
    return ((ar_location *) from_shared_ptr(env, ptr))->y;
}

JNIEXPORT jfloat JNICALL Java_com_brabevel_core_positioning_model_ARLocation_getZ0(JNIEnv *env, jobject self, jobject ptr) {
    return ((ar_location *) from_shared_ptr(env, ptr))->z;
}

JNIEXPORT jobject JNICALL Java_com_brabevel_core_NativeCore_arLocation(
        JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z, jboolean valid) {
    ar_location *location = malloc(sizeof *location);
    location->x = x;
    location->y = y;
    location->z = z;
    location->valid = valid;
    return to_shared_ptr(env, location);
}

JNIEXPORT jobject JNICALL Java_com_brabevel_core_NativeCore_apiResponse(JNIEnv *env, jobject self, jobject ptr) {
    api_response *response = from_shared_ptr(env, ptr);
    jclass cls = (*env)->FindClass(env, "com/brabevel/core/connectivity/ApiResponse");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)V");
    return (*env)->NewObject(env, cls, init,
            (*env)->NewStringUTF(env, response->message),
            (*env)->NewStringUTF(env, response->response_string),
            response->http_response_code,
            (*env)->NewStringUTF(env, response->stack_traces));
}
