/*
 * libimage-crop: the native side of com.coloros.colordirectservice.imagecrop.ImageCropEngine.
 * cropImage(src, points) returns a new ARGB_8888 bitmap of src's size that keeps src's pixels inside
 * the given polygons (each float[] is x0, y0, x1, y1, ... in src's pixels; a pixel is inside when its
 * centre is, by the even-odd rule) and is transparent elsewhere. The pixels go through Bitmap's own
 * methods, so the library needs only JNI.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static int inside(const jfloat *p, jsize n, float x, float y) {
    int in = 0;
    for (jsize i = 0, j = n - 1; i < n; j = i++) {
        float xi = p[2 * i], yi = p[2 * i + 1], xj = p[2 * j], yj = p[2 * j + 1];
        if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
            in = !in;
        }
    }
    return in;
}

static void mark(unsigned char *mask, int w, int h, const jfloat *p, jsize n) {
    float minX = p[0], maxX = p[0], minY = p[1], maxY = p[1];
    for (jsize i = 1; i < n; i++) {
        if (p[2 * i] < minX) minX = p[2 * i];
        if (p[2 * i] > maxX) maxX = p[2 * i];
        if (p[2 * i + 1] < minY) minY = p[2 * i + 1];
        if (p[2 * i + 1] > maxY) maxY = p[2 * i + 1];
    }
    int x0 = minX < 0 ? 0 : (int) minX, x1 = maxX >= w ? w - 1 : (int) maxX;
    int y0 = minY < 0 ? 0 : (int) minY, y1 = maxY >= h ? h - 1 : (int) maxY;
    for (int y = y0; y <= y1; y++) {
        for (int x = x0; x <= x1; x++) {
            if (!mask[y * w + x] && inside(p, n, x + 0.5f, y + 0.5f)) {
                mask[y * w + x] = 1;
            }
        }
    }
}

JNIEXPORT jobject JNICALL
Java_com_coloros_colordirectservice_imagecrop_ImageCropEngine_cropImage(JNIEnv *env, jobject thiz, jobject src,
                                                                        jobjectArray points) {
    jclass bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass configClass = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    if (bitmapClass == NULL || configClass == NULL) return NULL;
    jint w = (*env)->CallIntMethod(env, src, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    jint h = (*env)->CallIntMethod(env, src, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    if ((*env)->ExceptionCheck(env) || w <= 0 || h <= 0) return NULL;

    jintArray pixels = (*env)->NewIntArray(env, w * h);
    if (pixels == NULL) return NULL;
    (*env)->CallVoidMethod(env, src, (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V"),
                           pixels, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env)) return NULL;

    unsigned char *mask = calloc((size_t) w * h, 1);
    if (mask == NULL) return NULL;
    jsize count = (*env)->GetArrayLength(env, points);
    for (jsize k = 0; k < count; k++) {
        jfloatArray polygon = (jfloatArray) (*env)->GetObjectArrayElement(env, points, k);
        if (polygon == NULL) continue;
        jsize n = (*env)->GetArrayLength(env, polygon) / 2;
        if (n >= 3) {
            jfloat *p = (*env)->GetFloatArrayElements(env, polygon, NULL);
            mark(mask, w, h, p, n);
            (*env)->ReleaseFloatArrayElements(env, polygon, p, JNI_ABORT);
        }
        (*env)->DeleteLocalRef(env, polygon);
    }

    jint *px = (*env)->GetIntArrayElements(env, pixels, NULL);
    for (jsize i = 0; i < w * h; i++) {
        if (!mask[i]) px[i] = 0;
    }
    (*env)->ReleaseIntArrayElements(env, pixels, px, 0);
    free(mask);

    jobject argb = (*env)->GetStaticObjectField(env, configClass,
            (*env)->GetStaticFieldID(env, configClass, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jmethodID create = (*env)->GetStaticMethodID(env, bitmapClass, "createBitmap",
            "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    if ((*env)->ExceptionCheck(env)) return NULL;
    return (*env)->CallStaticObjectMethod(env, bitmapClass, create, pixels, w, h, argb);
}
