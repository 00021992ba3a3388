/*
 * Stand-in for the native game engine libsgzClient (the engine itself is not part of this
 * project). Every native method that the client declares is here: each call is logged with its
 * arguments through android.util.Log under the tag "sgzClient", handles are plain non-zero
 * numbers, and custom exit is never taken. The zip helpers do their real work through minizip.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <sys/stat.h>
#include <unzip.h>

#define TAG "sgzClient"

static jlong next_handle = 0x1000;

static jlong new_handle(void)
{
	return __atomic_add_fetch(&next_handle, 1, __ATOMIC_SEQ_CST);
}

static void engine_log(JNIEnv *env, const char *fmt, ...)
{
	char buf[4096];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(buf, sizeof(buf), fmt, ap);
	va_end(ap);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	if (log == NULL)
		return;
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, TAG);
	jstring msg = (*env)->NewStringUTF(env, buf);
	(*env)->CallStaticIntMethod(env, log, i, tag, msg);
	(*env)->DeleteLocalRef(env, msg);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

/* A Java string as modified UTF-8, or NULL for a null string; release with str_free. */
static const char *str_get(JNIEnv *env, jstring s)
{
	return s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
}

static void str_free(JNIEnv *env, jstring s, const char *c)
{
	if (c != NULL)
		(*env)->ReleaseStringUTFChars(env, s, c);
}

static const char *shown(const char *c)
{
	return c == NULL ? "null" : c;
}

#define SG2D(name) Java_com_lanrinex_sg2d_android_SG2DNative_##name

JNIEXPORT jlong JNICALL SG2D(applicationInitialize)(JNIEnv *env, jclass cls, jobject activity,
		jstring packageName, jstring resPath, jstring filesPath, jstring cachePath)
{
	const char *p = str_get(env, packageName), *r = str_get(env, resPath);
	const char *f = str_get(env, filesPath), *c = str_get(env, cachePath);
	jlong app = new_handle();
	engine_log(env, "applicationInitialize(%s, %s, %s, %s) = %lld", shown(p), shown(r), shown(f), shown(c), (long long)app);
	str_free(env, packageName, p);
	str_free(env, resPath, r);
	str_free(env, filesPath, f);
	str_free(env, cachePath, c);
	return app;
}

JNIEXPORT void JNICALL SG2D(applicationResume)(JNIEnv *env, jclass cls, jlong app)
{
	engine_log(env, "applicationResume(%lld)", (long long)app);
}

JNIEXPORT void JNICALL SG2D(applicationPause)(JNIEnv *env, jclass cls, jlong app)
{
	engine_log(env, "applicationPause(%lld)", (long long)app);
}

JNIEXPORT void JNICALL SG2D(applicationExit)(JNIEnv *env, jclass cls, jlong app)
{
	engine_log(env, "applicationExit(%lld)", (long long)app);
}

JNIEXPORT void JNICALL SG2D(applicationRunFrame)(JNIEnv *env, jclass cls, jlong app, jlong window)
{
	engine_log(env, "applicationRunFrame(%lld, %lld)", (long long)app, (long long)window);
}

JNIEXPORT jlong JNICALL SG2D(objectRetain)(JNIEnv *env, jclass cls, jlong object)
{
	engine_log(env, "objectRetain(%lld)", (long long)object);
	return object;
}

JNIEXPORT jlong JNICALL SG2D(objectRelease)(JNIEnv *env, jclass cls, jlong object)
{
	engine_log(env, "objectRelease(%lld)", (long long)object);
	return object;
}

JNIEXPORT void JNICALL SG2D(windowTouch)(JNIEnv *env, jclass cls, jlong window, jint type, jint count, jintArray data)
{
	char list[2048] = "";
	size_t used = 0;
	if (data != NULL) {
		/* The engine reads count pointers of three ints each: id, x and y. */
		jsize n = (*env)->GetArrayLength(env, data);
		if (n > count * 3)
			n = count * 3;
		jint *v = (*env)->GetIntArrayElements(env, data, NULL);
		for (jsize k = 0; k < n && used < sizeof(list) - 16; k++)
			used += snprintf(list + used, sizeof(list) - used, k ? " %d" : "%d", (int)v[k]);
		(*env)->ReleaseIntArrayElements(env, data, v, JNI_ABORT);
	}
	engine_log(env, "windowTouch(%lld, %d, %d, [%s])", (long long)window, (int)type, (int)count, list);
}

JNIEXPORT void JNICALL SG2D(windowPointer)(JNIEnv *env, jclass cls, jlong window, jint type, jfloat x, jfloat y, jfloat offset)
{
	engine_log(env, "windowPointer(%lld, %d, %g, %g, %g)", (long long)window, (int)type, x, y, offset);
}

JNIEXPORT void JNICALL SG2D(windowKeyEvent)(JNIEnv *env, jclass cls, jlong window, jint type, jint keyCode, jint keyFlags, jint metaFlags)
{
	engine_log(env, "windowKeyEvent(%lld, %d, %d, %d, %d)", (long long)window, (int)type, (int)keyCode, (int)keyFlags, (int)metaFlags);
}

JNIEXPORT void JNICALL SG2D(windowJoystickEvent)(JNIEnv *env, jclass cls, jlong window, jstring id, jint type, jfloat x, jfloat y, jint keyCode)
{
	const char *d = str_get(env, id);
	engine_log(env, "windowJoystickEvent(%lld, %s, %d, %g, %g, %d)", (long long)window, shown(d), (int)type, x, y, (int)keyCode);
	str_free(env, id, d);
}

JNIEXPORT void JNICALL SG2D(windowReisze)(JNIEnv *env, jclass cls, jlong window, jint width, jint height, jfloat rate)
{
	engine_log(env, "windowReisze(%lld, %d, %d, %g)", (long long)window, (int)width, (int)height, rate);
}

JNIEXPORT void JNICALL SG2D(windowClose)(JNIEnv *env, jclass cls, jlong window, jlong app)
{
	engine_log(env, "windowClose(%lld, %lld)", (long long)window, (long long)app);
}

JNIEXPORT void JNICALL SG2D(windowInitEditText)(JNIEnv *env, jclass cls, jlong app, jlong window)
{
	engine_log(env, "windowInitEditText(%lld, %lld)", (long long)app, (long long)window);
}

JNIEXPORT void JNICALL SG2D(windowInputText)(JNIEnv *env, jclass cls, jlong window, jstring word)
{
	const char *w = str_get(env, word);
	engine_log(env, "windowInputText(%lld, %s)", (long long)window, shown(w));
	str_free(env, word, w);
}

JNIEXPORT void JNICALL SG2D(windowCloseKeyBoard)(JNIEnv *env, jclass cls, jlong app, jlong window)
{
	engine_log(env, "windowCloseKeyBoard(%lld, %lld)", (long long)app, (long long)window);
}

JNIEXPORT void JNICALL SG2D(windowKeyboardRegionChange)(JNIEnv *env, jclass cls, jlong window, jint bx, jint by, jint ex, jint ey)
{
	engine_log(env, "windowKeyboardRegionChange(%lld, %d, %d, %d, %d)", (long long)window, (int)bx, (int)by, (int)ex, (int)ey);
}

JNIEXPORT jlong JNICALL SG2D(windowInitialize)(JNIEnv *env, jclass cls, jobject view, jlong app, jlong parent, jint width, jint height, jfloat rate)
{
	jlong window = new_handle();
	engine_log(env, "windowInitialize(%lld, %lld, %d, %d, %g) = %lld", (long long)app, (long long)parent, (int)width, (int)height, rate, (long long)window);
	return window;
}

JNIEXPORT jlong JNICALL SG2D(renderSurfaceCreated)(JNIEnv *env, jclass cls, jlong worker, jint glVersion, jboolean depthAndStencil, jboolean threading)
{
	/* A worker handed back in is kept, so a recreated surface reuses it. */
	jlong render = worker != 0 ? worker : new_handle();
	engine_log(env, "renderSurfaceCreated(%lld, %d, %d, %d) = %lld", (long long)worker, (int)glVersion, (int)depthAndStencil, (int)threading, (long long)render);
	return render;
}

JNIEXPORT void JNICALL SG2D(renderDrawFrame)(JNIEnv *env, jclass cls, jlong render)
{
	engine_log(env, "renderDrawFrame(%lld)", (long long)render);
}

/* Opens the archive positioned on the named entry, or returns NULL. */
static unzFile open_entry(const char *zip, const char *name)
{
	if (zip == NULL || name == NULL)
		return NULL;
	unzFile uf = unzOpen64(zip);
	if (uf != NULL && unzLocateFile(uf, name, 1) != UNZ_OK) {
		unzClose(uf);
		uf = NULL;
	}
	return uf;
}

JNIEXPORT jboolean JNICALL SG2D(getZipLocalFileInfo)(JNIEnv *env, jclass cls, jstring zipPath, jstring entry, jobject info)
{
	const char *z = str_get(env, zipPath), *e = str_get(env, entry);
	unz_file_info64 fi;
	jboolean ok = JNI_FALSE;
	unzFile uf = info == NULL ? NULL : open_entry(z, e);
	if (uf != NULL && unzGetCurrentFileInfo64(uf, &fi, NULL, 0, NULL, 0, NULL, 0) == UNZ_OK) {
		jclass c = (*env)->GetObjectClass(env, info);
		(*env)->SetLongField(env, info, (*env)->GetFieldID(env, c, "crc32", "J"), (jlong)fi.crc);
		(*env)->SetLongField(env, info, (*env)->GetFieldID(env, c, "compressType", "J"), (jlong)fi.compression_method);
		(*env)->SetLongField(env, info, (*env)->GetFieldID(env, c, "compressedSize", "J"), (jlong)fi.compressed_size);
		(*env)->SetLongField(env, info, (*env)->GetFieldID(env, c, "uncompressedSize", "J"), (jlong)fi.uncompressed_size);
		ok = JNI_TRUE;
	}
	if (uf != NULL)
		unzClose(uf);
	engine_log(env, "getZipLocalFileInfo(%s, %s) = %s", shown(z), shown(e), ok ? "true" : "false");
	str_free(env, zipPath, z);
	str_free(env, entry, e);
	return ok;
}

/* Creates every folder above path. */
static void make_parents(const char *path)
{
	char dir[4096];
	snprintf(dir, sizeof(dir), "%s", path);
	for (char *p = dir + 1; *p; p++) {
		if (*p == '/') {
			*p = '\0';
			if (mkdir(dir, 0755) != 0 && errno != EEXIST)
				return;
			*p = '/';
		}
	}
}

static jboolean extract(JNIEnv *env, unzFile uf, const char *out, jobject dialog)
{
	unz_file_info64 fi;
	if (unzGetCurrentFileInfo64(uf, &fi, NULL, 0, NULL, 0, NULL, 0) != UNZ_OK || unzOpenCurrentFile(uf) != UNZ_OK)
		return JNI_FALSE;
	make_parents(out);
	FILE *fp = fopen(out, "wb");
	if (fp == NULL) {
		unzCloseCurrentFile(uf);
		return JNI_FALSE;
	}
	jmethodID progress = NULL;
	if (dialog != NULL)
		progress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, dialog), "onProgress", "(II)Z");
	char buf[65536];
	long long done = 0;
	int n;
	jboolean ok = JNI_TRUE;
	while ((n = unzReadCurrentFile(uf, buf, sizeof(buf))) > 0) {
		if (fwrite(buf, 1, n, fp) != (size_t)n) {
			ok = JNI_FALSE;
			break;
		}
		done += n;
		if (progress != NULL && !(*env)->CallBooleanMethod(env, dialog, progress, (jint)done, (jint)fi.uncompressed_size)) {
			ok = JNI_FALSE;
			break;
		}
	}
	if (n < 0)
		ok = JNI_FALSE;
	if (fclose(fp) != 0)
		ok = JNI_FALSE;
	/* Closing reports a CRC mismatch once the whole entry has been read. */
	if (unzCloseCurrentFile(uf) != UNZ_OK)
		ok = JNI_FALSE;
	return ok;
}

JNIEXPORT jboolean JNICALL SG2D(uncompressZipFile)(JNIEnv *env, jclass cls, jstring zipPath, jstring entry, jstring outPath, jobject dialog)
{
	const char *z = str_get(env, zipPath), *e = str_get(env, entry), *o = str_get(env, outPath);
	jboolean ok = JNI_FALSE;
	unzFile uf = o == NULL ? NULL : open_entry(z, e);
	if (uf != NULL) {
		ok = extract(env, uf, o, dialog);
		unzClose(uf);
	}
	engine_log(env, "uncompressZipFile(%s, %s, %s) = %s", shown(z), shown(e), shown(o), ok ? "true" : "false");
	str_free(env, zipPath, z);
	str_free(env, entry, e);
	str_free(env, outPath, o);
	return ok;
}

JNIEXPORT jboolean JNICALL Java_com_lanrinex_sgzclient_MainActivity_applicationDoCustomExit(JNIEnv *env, jclass cls, jstring msg)
{
	const char *m = str_get(env, msg);
	engine_log(env, "applicationDoCustomExit(%s) = false", shown(m));
	str_free(env, msg, m);
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_lanrinex_sgzclient_MainActivity_applicationSetParam(JNIEnv *env, jclass cls, jstring name, jstring param)
{
	const char *n = str_get(env, name), *p = str_get(env, param);
	engine_log(env, "applicationSetParam(%s, %s)", shown(n), shown(p));
	str_free(env, name, n);
	str_free(env, param, p);
}

JNIEXPORT void JNICALL Java_com_lanrinex_sgzclient_sp_core_ServiceProvider_sendGameMessage(JNIEnv *env, jclass cls, jobject sp, jint what, jstring args)
{
	const char *a = str_get(env, args);
	engine_log(env, "sendGameMessage(%d, %s)", (int)what, shown(a));
	str_free(env, args, a);
}

JNIEXPORT void JNICALL Java_com_lanrinex_sgzclient_Misc_GameMisc_SendMessage2CPP(JNIEnv *env, jclass cls, jint message, jstring s)
{
	const char *m = str_get(env, s);
	engine_log(env, "SendMessage2CPP(%d, %s)", (int)message, shown(m));
	str_free(env, s, m);
}
