/*
 * STAND-IN for the native HTML renderer behind DumpPDF (libdumppdf.so). It is not the real
 * layout engine: each native method of DumpPDF is handed on to the Java class DumpPDFStandIn
 * (stubs/java), which reads the loaded document and writes plain pages in the requested format.
 */
#include <jni.h>
#include <stdio.h>

#define PKG(n) Java_com_talbeza_util_epub_preprocess_DumpPDF_##n
#define SIG_SET "(JLjava/lang/String;Ljava/lang/String;)V"

static jclass K(JNIEnv *env) {
    return (*env)->FindClass(env, "com/talbeza/util/epub/preprocess/DumpPDFStandIn");
}

static jmethodID M(JNIEnv *env, const char *name, const char *sig) {
    return (*env)->GetStaticMethodID(env, K(env), name, sig);
}

static jfieldID F(JNIEnv *env, jobject self) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "native_", "J");
}

static jlong H(JNIEnv *env, jobject self) {
    return (*env)->GetLongField(env, self, F(env, self));
}

static void set(JNIEnv *env, jobject self, const char *name, jstring value) {
    (*env)->CallStaticVoidMethod(env, K(env), M(env, "set", SIG_SET), H(env, self),
            (*env)->NewStringUTF(env, name), value);
}

static jstring num(JNIEnv *env, double value) {
    char buffer[64];
    snprintf(buffer, sizeof buffer, "%g", value);
    return (*env)->NewStringUTF(env, buffer);
}

static jint info(JNIEnv *env, jobject self, const char *name, jint index) {
    return (*env)->CallStaticIntMethod(env, K(env), M(env, "info", "(JLjava/lang/String;I)I"),
            H(env, self), (*env)->NewStringUTF(env, name), index);
}

static jboolean dump(JNIEnv *env, jobject self, jstring arguments, jobject listener) {
    return (*env)->CallStaticBooleanMethod(env, K(env), M(env, "dump",
            "(JLjava/lang/String;Lcom/talbeza/util/epub/preprocess/WebFrameListener;)Z"),
            H(env, self), arguments, listener);
}

static void load(JNIEnv *env, jobject self, jstring url, jstring mimeType, jobject listener) {
    (*env)->CallStaticVoidMethod(env, K(env), M(env, "load",
            "(JLjava/lang/String;Ljava/lang/String;Lcom/talbeza/util/epub/preprocess/WebFrameListener;)V"),
            H(env, self), url, mimeType, listener);
}

#define SET_STRING(n) JNIEXPORT void JNICALL PKG(n)(JNIEnv *env, jobject self, jstring v) { set(env, self, #n, v); }
#define SET_NUMBER(n, T) JNIEXPORT void JNICALL PKG(n)(JNIEnv *env, jobject self, T v) { set(env, self, #n, num(env, v)); }

SET_STRING(setStandardFontFamily)
SET_STRING(setFixedFontFamily)
SET_STRING(setSerifFontFamily)
SET_STRING(setSansSerifFontFamily)
SET_STRING(setCursiveFontFamily)
SET_STRING(setFantasyFontFamily)
SET_STRING(setNombreFontFamily)
SET_STRING(setTitleFontFamily)
SET_STRING(setDefaultTextEncodingName)
SET_STRING(loadScriptLibrary)
SET_STRING(addUserScript)
SET_STRING(addUserStyleSheet)
SET_NUMBER(setDefaultFontSize, jint)
SET_NUMBER(setTextSize, jdouble)
SET_NUMBER(setDefaultFixedFontSize, jint)
SET_NUMBER(setMinimumFontSize, jint)
SET_NUMBER(setMinimumLogicalFontSize, jint)
SET_NUMBER(setJavaScriptEnabled, jboolean)
SET_NUMBER(setShouldPrintBackgrounds, jboolean)
SET_NUMBER(setShouldExpandRenderViewHeight, jboolean)
SET_NUMBER(setIgnoresBrokenImage, jboolean)

JNIEXPORT void JNICALL PKG(setUp)(JNIEnv *env, jclass cls) {}

JNIEXPORT void JNICALL PKG(tearDown)(JNIEnv *env, jclass cls) {}

JNIEXPORT void JNICALL PKG(initializeNative)(JNIEnv *env, jobject self) {
    jlong handle = (*env)->CallStaticLongMethod(env, K(env), M(env, "create", "()J"));
    (*env)->SetLongField(env, self, F(env, self), handle);
}

JNIEXPORT void JNICALL PKG(finalizeNative)(JNIEnv *env, jobject self) {
    (*env)->CallStaticVoidMethod(env, K(env), M(env, "destroy", "(J)V"), H(env, self));
    (*env)->SetLongField(env, self, F(env, self), 0);
}

JNIEXPORT void JNICALL PKG(removeAllUserStyleSheets)(JNIEnv *env, jobject self) {
    set(env, self, "removeAllUserStyleSheets", NULL);
}

JNIEXPORT void JNICALL PKG(loadURLWithMIMEType)(JNIEnv *env, jobject self, jstring url, jstring mimeType) {
    load(env, self, url, mimeType, NULL);
}

JNIEXPORT void JNICALL PKG(loadURL)(JNIEnv *env, jobject self, jstring url, jobject listener) {
    load(env, self, url, NULL, listener);
}

JNIEXPORT jboolean JNICALL PKG(dump__Ljava_lang_String_2)(JNIEnv *env, jobject self, jstring arguments) {
    return dump(env, self, arguments, NULL);
}

JNIEXPORT jboolean JNICALL PKG(dump__Ljava_lang_String_2Lcom_talbeza_util_epub_preprocess_WebFrameListener_2)(
        JNIEnv *env, jobject self, jstring arguments, jobject listener) {
    return dump(env, self, arguments, listener);
}

JNIEXPORT jboolean JNICALL PKG(dumpEPUBCFITextMap)(JNIEnv *env, jobject self, jstring fileName, jstring script) {
    return (*env)->CallStaticBooleanMethod(env, K(env), M(env, "dumpTextMap",
            "(JLjava/lang/String;Ljava/lang/String;)Z"), H(env, self), fileName, script);
}

JNIEXPORT jboolean JNICALL PKG(isSharableDocument)(JNIEnv *env, jobject self) {
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL PKG(getEncryptedFontFilePath)(JNIEnv *env, jobject self, jstring family) {
    return (jstring) (*env)->CallStaticObjectMethod(env, K(env), M(env, "fontPath",
            "(Ljava/lang/String;)Ljava/lang/String;"), family);
}

/* The stand-in's fonts are not encrypted: the first buffer is copied into the second. */
JNIEXPORT jboolean JNICALL PKG(decrypt)(JNIEnv *env, jobject self, jbyteArray in, jbyteArray out, jint from, jint length) {
    jbyte *bytes = (*env)->GetByteArrayElements(env, in, NULL);
    (*env)->SetByteArrayRegion(env, out, from, length, bytes + from);
    (*env)->ReleaseByteArrayElements(env, in, bytes, JNI_ABORT);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL PKG(getDumpedPageCount)(JNIEnv *env, jobject self) {
    return info(env, self, "pageCount", 0);
}

JNIEXPORT jint JNICALL PKG(getNextPageSide)(JNIEnv *env, jobject self) {
    return info(env, self, "nextPageSide", 0);
}

JNIEXPORT jint JNICALL PKG(getPageWidth)(JNIEnv *env, jobject self, jint index) {
    return info(env, self, "width", index);
}

JNIEXPORT jint JNICALL PKG(getPageHeight)(JNIEnv *env, jobject self, jint index) {
    return info(env, self, "height", index);
}
