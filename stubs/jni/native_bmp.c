/*
 * Stand-in for the device build's native bitmap decoder library (libnative_bmp_m and its siblings),
 * which NativeBitmapFactory loads by SDK level. Its two decode functions hand the decoding on to
 * android.graphics.BitmapFactory.decodeStream with the options given, then apply the scale given.
 * Built by the pom with gcc and the JDK's JNI headers into ${buildDir}/native/libnative_bmp_m.so.
 */
#include <jni.h>

static jobject decode(JNIEnv *env, jobject is, jobject padding, jobject opts)
{
    jclass factory = (*env)->FindClass(env, "android/graphics/BitmapFactory");
    jmethodID decodeStream = (*env)->GetStaticMethodID(env, factory, "decodeStream",
            "(Ljava/io/InputStream;Landroid/graphics/Rect;Landroid/graphics/BitmapFactory$Options;)Landroid/graphics/Bitmap;");
    return (*env)->CallStaticObjectMethod(env, factory, decodeStream, is, padding, opts);
}

JNIEXPORT jobject JNICALL
Java_com_galdador_android_nativebitmap_NativeBitmapFactory_nativeDecodeStream(JNIEnv *env, jclass clazz,
        jobject is, jbyteArray storage, jobject padding, jobject opts)
{
    return decode(env, is, padding, opts);
}

JNIEXPORT jobject JNICALL
Java_com_galdador_android_nativebitmap_NativeBitmapFactory_nativeDecodeStreamScaled(JNIEnv *env, jclass clazz,
        jobject is, jbyteArray storage, jobject padding, jobject opts, jboolean applyScale, jfloat scale)
{
    jfieldID inScaled = NULL;
    jboolean wasScaled = JNI_FALSE;
    jobject bm;

    /* the scale is applied here, so BitmapFactory must not scale by the densities as well */
    if (opts != NULL) {
        inScaled = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, opts), "inScaled", "Z");
        wasScaled = (*env)->GetBooleanField(env, opts, inScaled);
        (*env)->SetBooleanField(env, opts, inScaled, JNI_FALSE);
    }
    bm = decode(env, is, padding, opts);
    if (opts != NULL) {
        jthrowable thrown = (*env)->ExceptionOccurred(env);
        (*env)->ExceptionClear(env);
        (*env)->SetBooleanField(env, opts, inScaled, wasScaled);
        if (thrown != NULL) {
            (*env)->Throw(env, thrown);
        }
    }
    if (bm != NULL && applyScale && scale != 1.0f && !(*env)->ExceptionCheck(env)) {
        jclass bitmap = (*env)->GetObjectClass(env, bm);
        jint w = (*env)->CallIntMethod(env, bm, (*env)->GetMethodID(env, bitmap, "getWidth", "()I"));
        jint h = (*env)->CallIntMethod(env, bm, (*env)->GetMethodID(env, bitmap, "getHeight", "()I"));
        jmethodID createScaled = (*env)->GetStaticMethodID(env, bitmap, "createScaledBitmap",
                "(Landroid/graphics/Bitmap;IIZ)Landroid/graphics/Bitmap;");
        jobject scaled = (*env)->CallStaticObjectMethod(env, bitmap, createScaled, bm,
                (jint) (w * scale + 0.5f), (jint) (h * scale + 0.5f), JNI_TRUE);
        if (scaled != bm) {
            (*env)->CallVoidMethod(env, bm, (*env)->GetMethodID(env, bitmap, "recycle", "()V"));
        }
        bm = scaled;
    }
    return bm;
}
