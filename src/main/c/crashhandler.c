/*
 * libcrashhandler: the native half of com.beldelin.crash.CrashHandler.
 * initJni installs handlers for SIGSEGV, SIGABRT, SIGFPE, SIGILL and SIGBUS; each reports the
 * signal through CrashHandler.onNativeExcetion(int) and then passes the signal on to the handler
 * that was there before.
 */
#include <jni.h>
#include <signal.h>
#include <string.h>

#define CRASH_HANDLER_VERSION "crashhandler 1.0"

static const int handled_signals[] = {SIGSEGV, SIGABRT, SIGFPE, SIGILL, SIGBUS};
#define SIGNAL_COUNT (sizeof(handled_signals) / sizeof(handled_signals[0]))

static JavaVM *java_vm;
static jclass handler_class;
static jmethodID on_native_exception;
static struct sigaction old_actions[SIGNAL_COUNT];

static int signal_index(int sig) {
    for (unsigned i = 0; i < SIGNAL_COUNT; i++) {
        if (handled_signals[i] == sig) return (int) i;
    }
    return -1;
}

static void pass_on(int sig, siginfo_t *info, void *context) {
    int i = signal_index(sig);
    struct sigaction *old = &old_actions[i];
    if (old->sa_flags & SA_SIGINFO) {
        if (old->sa_sigaction != NULL) old->sa_sigaction(sig, info, context);
    } else if (old->sa_handler == SIG_DFL) {
        sigaction(sig, old, NULL);
        raise(sig);
    } else if (old->sa_handler != SIG_IGN) {
        old->sa_handler(sig);
    }
}

static void on_signal(int sig, siginfo_t *info, void *context) {
    JNIEnv *env = NULL;
    if (java_vm != NULL && (*java_vm)->AttachCurrentThread(java_vm, (void **) &env, NULL) == JNI_OK) {
        (*env)->CallStaticVoidMethod(env, handler_class, on_native_exception, sig);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    }
    pass_on(sig, info, context);
}

JNIEXPORT void JNICALL Java_com_beldelin_crash_CrashHandler_initJni(JNIEnv *env, jclass clazz) {
    (*env)->GetJavaVM(env, &java_vm);
    if (handler_class == NULL) handler_class = (*env)->NewGlobalRef(env, clazz);
    on_native_exception = (*env)->GetStaticMethodID(env, handler_class, "onNativeExcetion", "(I)V");

    struct sigaction action;
    memset(&action, 0, sizeof(action));
    sigemptyset(&action.sa_mask);
    action.sa_sigaction = on_signal;
    action.sa_flags = SA_SIGINFO | SA_ONSTACK;
    for (unsigned i = 0; i < SIGNAL_COUNT; i++) {
        struct sigaction previous;
        sigaction(handled_signals[i], &action, &previous);
        /* A second initJni keeps the handler that was there before the first one. */
        if (previous.sa_sigaction != on_signal) old_actions[i] = previous;
    }
}

JNIEXPORT void JNICALL Java_com_beldelin_crash_CrashHandler_makeNativeCrash(JNIEnv *env, jclass clazz) {
    raise(SIGSEGV);
}

JNIEXPORT jstring JNICALL Java_com_beldelin_crash_CrashHandler_getJniVersion(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, CRASH_HANDLER_VERSION);
}
