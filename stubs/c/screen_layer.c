/*
 * Stand-in for the Qt screen layer (not in the project): MainActivity's native callbacks into it.
 * Each prints one line with what it received on the JVM's System.out, and nothing else.
 */
#include <jni.h>

static void print_line(JNIEnv *env, const char *callback, jstring value) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jclass stream = (*env)->GetObjectClass(env, out);
    jstring prefix = (*env)->NewStringUTF(env, callback);
    jstring line = (jstring) (*env)->CallObjectMethod(env, prefix,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, prefix), "concat", "(Ljava/lang/String;)Ljava/lang/String;"),
            value ? value : (*env)->NewStringUTF(env, "null"));
    (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V"), line);
}

JNIEXPORT void JNICALL Java_com_evsaza_balicandra_MainActivity_onAppArgRequested(JNIEnv *env, jobject self, jstring args) {
    print_line(env, "screen layer: onAppArgRequested ", args);
}

JNIEXPORT void JNICALL Java_com_evsaza_balicandra_MainActivity_onFilePicked(JNIEnv *env, jobject self, jstring path) {
    print_line(env, "screen layer: onFilePicked ", path);
}

JNIEXPORT void JNICALL Java_com_evsaza_balicandra_MainActivity_onTtsFileReady(JNIEnv *env, jobject self, jstring path) {
    print_line(env, "screen layer: onTtsFileReady ", path);
}

JNIEXPORT void JNICALL Java_com_evsaza_balicandra_MainActivity_onProductAlreadyPurchased(JNIEnv *env, jobject self, jstring id) {
    print_line(env, "screen layer: onProductAlreadyPurchased ", id);
}

JNIEXPORT void JNICALL Java_com_evsaza_balicandra_MainActivity_onProductPriceAvailable(JNIEnv *env, jobject self, jstring price) {
    print_line(env, "screen layer: onProductPriceAvailable ", price);
}
