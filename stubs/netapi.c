/* Stand-in for the native VPN engine libnetapi.so, which is not to be had: it carries no traffic.
 * It prints each call on stderr, keeps the last value of each option and the five device values
 * of netInit so that netProperty reads them back, and netRun waits while the tunnel is on. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define MAX_VALUES 128 /* options and device values are set from one thread */

static char *keys[MAX_VALUES], *values[MAX_VALUES];
static int count;
static volatile int running;

static void put(JNIEnv *env, const char *key, jstring value) {
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    fprintf(stderr, "netapi: %s = %s\n", key, v);
    int i = 0;
    while (i < count && strcmp(keys[i], key) != 0) i++;
    if (i < count) {
        free(values[i]);
        values[i] = strdup(v);
    } else if (count < MAX_VALUES) {
        keys[count] = strdup(key);
        values[count++] = strdup(v);
    }
    (*env)->ReleaseStringUTFChars(env, value, v);
}

JNIEXPORT void JNICALL Java_com_lorlatec_app_VPNetwork_00024Companion_netOption(
        JNIEnv *env, jobject self, jstring key, jstring value) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    put(env, k, value);
    (*env)->ReleaseStringUTFChars(env, key, k);
}

JNIEXPORT void JNICALL Java_com_lorlatec_app_Tunnel_00024Companion_netInit(
        JNIEnv *env, jobject self, jstring app, jstring name, jstring brand, jstring model, jstring os) {
    fprintf(stderr, "netapi: netInit\n");
    put(env, "app", app);
    put(env, "name", name);
    put(env, "brand", brand);
    put(env, "model", model);
    put(env, "os", os);
}

JNIEXPORT jstring JNICALL Java_com_lorlatec_app_Tunnel_00024Companion_netProperty(
        JNIEnv *env, jobject self, jstring key) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    jstring found = NULL;
    for (int i = 0; i < count; i++) {
        if (strcmp(keys[i], k) == 0) found = (*env)->NewStringUTF(env, values[i]);
    }
    fprintf(stderr, "netapi: netProperty %s\n", k);
    (*env)->ReleaseStringUTFChars(env, key, k);
    return found;
}

JNIEXPORT void JNICALL Java_com_lorlatec_app_Tunnel_00024Companion_netOn(JNIEnv *env, jobject self) {
    fprintf(stderr, "netapi: netOn\n");
    running = 1;
}

JNIEXPORT void JNICALL Java_com_lorlatec_app_Tunnel_00024Companion_netOff(JNIEnv *env, jobject self) {
    fprintf(stderr, "netapi: netOff\n");
    running = 0;
}

JNIEXPORT void JNICALL Java_com_lorlatec_app_Tunnel_00024Companion_netRun(JNIEnv *env, jobject self, jint fd) {
    fprintf(stderr, "netapi: netRun fd %d\n", fd);
    while (running) usleep(10000);
    fprintf(stderr, "netapi: netRun ended\n");
}

JNIEXPORT void JNICALL Java_com_lorlatec_app_Tunnel_00024Companion_netClose(JNIEnv *env, jobject self) {
    fprintf(stderr, "netapi: netClose\n");
    for (int i = 0; i < count; i++) {
        free(keys[i]);
        free(values[i]);
    }
    count = 0;
    running = 0;
}

JNIEXPORT jstring JNICALL Java_com_lorlatec_app_Tunnel_00024Companion_getTunnelVer(JNIEnv *env, jobject self) {
    fprintf(stderr, "netapi: getTunnelVer\n");
    return (*env)->NewStringUTF(env, "netapi-stand-in 1.0");
}
