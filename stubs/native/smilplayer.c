/*
 * STAND-IN for the native SMIL engine (libsmilplayer.so). The real engine is a whole SMIL player
 * and is not rebuilt here. This plain stand-in lets the project's Java code run: it plays the one
 * item that a content URI names, through the same JNI callbacks into SmilPlayer that the engine
 * uses, and writes a log line (tag "SmilEngine") for each event that reaches it. It also stands in
 * for the device parts that live in the same library (GPIO, the AML 1080p framebuffer) and holds
 * the project's own camera correlation, which is computed for real.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define TAG "SmilEngine"

enum kind { NONE, IMAGE, VIDEO, AUDIO, WIDGET, WEBARCHIVE, HTML };

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static jobject g_player;       /* the SmilPlayer that calls back, a global reference */
static enum kind g_kind = NONE;
static jobject g_bitmap;       /* the DrawableBitmap of an image, a global reference */
static int g_object;           /* the native control object of a video, audio or web item */
static int g_next_object = 1;
static char *g_uri;            /* the played URI */
static const char *g_state = "stopped";
static int g_width, g_height;  /* the screen that the item covers */

static void *g_frames;         /* the AML 1080p framebuffer's two frames */
static int g_shown_offset = -1;

static void logf_(JNIEnv *env, const char *fmt, ...)
{
	char line[4096];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(line, sizeof line, fmt, ap);
	va_end(ap);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, TAG), msg = (*env)->NewStringUTF(env, line);
	(*env)->CallStaticIntMethod(env, log, i, tag, msg);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, msg);
	(*env)->DeleteLocalRef(env, log);
}

/* A Java exception thrown by a callback is printed and cleared; the call counts as failed. */
static int failed(JNIEnv *env)
{
	if (!(*env)->ExceptionCheck(env))
		return 0;
	(*env)->ExceptionDescribe(env);
	return 1;
}

static char *dup_utf(JNIEnv *env, jstring s)
{
	if (s == NULL)
		return strdup("");
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return copy;
}

/* Calls a method of an object by name and signature; the result is taken as an int, a boolean
 * or an object according to the signature's return type. */
static jvalue call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
	jvalue result = { 0 };
	va_list ap;
	jclass cls = (*env)->GetObjectClass(env, obj);
	jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
	(*env)->DeleteLocalRef(env, cls);
	if (m == NULL)
		return result;
	va_start(ap, sig);
	switch (strchr(sig, ')')[1]) {
	case 'V': (*env)->CallVoidMethodV(env, obj, m, ap); break;
	case 'Z': result.z = (*env)->CallBooleanMethodV(env, obj, m, ap); break;
	case 'I': result.i = (*env)->CallIntMethodV(env, obj, m, ap); break;
	default: result.l = (*env)->CallObjectMethodV(env, obj, m, ap); break;
	}
	va_end(ap);
	return result;
}

static int exists(const char *path)
{
	struct stat st;
	return stat(path, &st) == 0;
}

static int hex(int c)
{
	return c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 : c >= 'A' && c <= 'F' ? c - 'A' + 10 : -1;
}

/* The local path of a file: URI or of an absolute path, else NULL. The result is malloc'ed. */
static char *local_path(const char *uri)
{
	const char *p;
	if (strncmp(uri, "file://", 7) == 0)
		p = uri + 7;
	else if (uri[0] == '/')
		p = uri;
	else
		return NULL;
	char *path = malloc(strlen(p) + 1), *out = path;
	for (; *p && *p != '?' && *p != '#'; p++) {
		if (*p == '%' && hex(p[1]) >= 0 && hex(p[2]) >= 0) {
			*out++ = (char)(hex(p[1]) * 16 + hex(p[2]));
			p += 2;
		} else {
			*out++ = *p;
		}
	}
	*out = 0;
	return path;
}

static int ends_with(const char *s, const char *suffix)
{
	size_t n = strlen(s), m = strlen(suffix);
	return n >= m && strcasecmp(s + n - m, suffix) == 0;
}

static enum kind kind_of(const char *mime, const char *uri)
{
	static const char *images[] = { ".png", ".jpg", ".jpeg", ".gif", ".bmp", ".webp", NULL };
	static const char *videos[] = { ".mp4", ".m4v", ".mkv", ".webm", ".mov", ".avi", ".3gp", ".ts", ".mpg", ".mpeg", NULL };
	static const char *audios[] = { ".mp3", ".m4a", ".aac", ".wav", ".ogg", ".flac", NULL };
	if (*mime) {
		if (strncmp(mime, "image/", 6) == 0) return IMAGE;
		if (strncmp(mime, "video/", 6) == 0) return VIDEO;
		if (strncmp(mime, "audio/", 6) == 0) return AUDIO;
		if (strcmp(mime, "application/widget") == 0) return WIDGET;
		if (strcmp(mime, "multipart/related") == 0 || strcmp(mime, "message/rfc822") == 0) return WEBARCHIVE;
		return HTML;
	}
	char path[2048];
	snprintf(path, sizeof path, "%s", uri);
	path[strcspn(path, "?#")] = 0;
	for (const char **e = images; *e; e++) if (ends_with(path, *e)) return IMAGE;
	for (const char **e = videos; *e; e++) if (ends_with(path, *e)) return VIDEO;
	for (const char **e = audios; *e; e++) if (ends_with(path, *e)) return AUDIO;
	if (ends_with(path, ".wgt")) return WIDGET;
	if (ends_with(path, ".mht") || ends_with(path, ".mhtml")) return WEBARCHIVE;
	return HTML;
}

/* extras' adapi:mimeType, read through org.json. */
static char *mime_of(JNIEnv *env, jstring extras)
{
	char *mime = strdup("");
	jclass json = (*env)->FindClass(env, "org/json/JSONObject");
	jmethodID ctor = (*env)->GetMethodID(env, json, "<init>", "(Ljava/lang/String;)V");
	jobject obj = extras ? (*env)->NewObject(env, json, ctor, extras) : NULL;
	if (obj != NULL && !failed(env)) {
		jstring key = (*env)->NewStringUTF(env, "adapi:mimeType");
		jstring value = call(env, obj, "optString", "(Ljava/lang/String;)Ljava/lang/String;", key).l;
		free(mime);
		mime = dup_utf(env, value);
	}
	failed(env);
	return mime;
}

static jobject renderer(JNIEnv *env)
{
	return call(env, g_player, "getRenderer", "()Lcom/norrelio/player/Renderer;").l;
}

static void update_screen(JNIEnv *env, jobject r)
{
	jobject dim = call(env, r, "getRealResolution", "()Lcom/norrelio/player/Dimension;").l;
	if (dim == NULL)
		return;
	jclass cls = (*env)->GetObjectClass(env, dim);
	g_width = (*env)->GetIntField(env, dim, (*env)->GetFieldID(env, cls, "width", "I"));
	g_height = (*env)->GetIntField(env, dim, (*env)->GetFieldID(env, cls, "height", "I"));
}

/* Sizes the item to the whole screen and draws it between beginPaint and endPaint. */
static void paint(JNIEnv *env)
{
	jobject r = renderer(env);
	if (r == NULL)
		return;
	switch (g_kind) {
	case IMAGE: call(env, g_bitmap, "setOutputRect", "(IIII)V", 0, 0, g_width, g_height); break;
	case VIDEO: case AUDIO: call(env, g_player, "setVideoOutputWindow", "(IIIII)V", g_object, 0, 0, g_width, g_height); break;
	case WIDGET: case WEBARCHIVE: case HTML: call(env, g_player, "setWebViewOutputWindow", "(IIIII)V", g_object, 0, 0, g_width, g_height); break;
	default: break;
	}
	call(env, r, "beginPaint", "()V");
	switch (g_kind) {
	case IMAGE: call(env, g_bitmap, "redraw", "()V"); break;
	case VIDEO: case AUDIO: call(env, g_player, "drawVideoView", "(I)V", g_object); break;
	case WIDGET: case WEBARCHIVE: case HTML: call(env, g_player, "drawWebView", "(I)V", g_object); break;
	default: break;
	}
	call(env, r, "endPaint", "()V");
	failed(env);
}

static void stop_item(JNIEnv *env)
{
	switch (g_kind) {
	case IMAGE:
		call(env, g_bitmap, "stop", "()V");
		(*env)->DeleteGlobalRef(env, g_bitmap);
		g_bitmap = NULL;
		break;
	case VIDEO: case AUDIO:
		call(env, g_player, "stopVideo", "(I)V", g_object);
		call(env, g_player, "releaseMediaPlayer", "(I)V", g_object);
		break;
	case WIDGET: case WEBARCHIVE: case HTML:
		call(env, g_player, "removeWebView", "(I)V", g_object);
		break;
	default:
		return;
	}
	failed(env);
	pthread_mutex_lock(&g_lock);
	g_kind = NONE;
	g_state = "stopped";
	pthread_mutex_unlock(&g_lock);
	paint(env);
}

/* Creates and starts the item; 0 when it plays. */
static int start_item(JNIEnv *env, enum kind kind, const char *path, jstring juri, jstring extras)
{
	jstring jpath = path ? (*env)->NewStringUTF(env, path) : NULL;
	g_kind = kind;
	switch (kind) {
	case IMAGE: {
		jobject bitmap = path ? call(env, g_player, "createDrawableBitmap", "(Ljava/lang/String;)Lcom/norrelio/player/DrawableBitmap;", jpath).l : NULL;
		if (bitmap == NULL || failed(env))
			return 1;
		g_bitmap = (*env)->NewGlobalRef(env, bitmap);
		call(env, g_bitmap, "play", "()V");
		break;
	}
	case VIDEO: case AUDIO:
		g_object = g_next_object++;
		if (!call(env, g_player, "createMediaPlayer", "(ILjava/lang/String;Z)Z", g_object, jpath ? jpath : juri, (jboolean)(kind == AUDIO)).z || failed(env)) {
			call(env, g_player, "releaseMediaPlayer", "(I)V", g_object);
			failed(env);
			return 1;
		}
		call(env, g_player, "setVideoOutputWindow", "(IIIII)V", g_object, 0, 0, g_width, g_height);
		call(env, g_player, "playVideo", "(I)Z", g_object);
		break;
	default:
		g_object = g_next_object++;
		if (!call(env, g_player, "createWebView", "(I)Z", g_object).z || failed(env))
			return 1;
		call(env, g_player, "setWebViewOutputWindow", "(IIIII)V", g_object, 0, 0, g_width, g_height);
		if (kind == HTML)
			call(env, g_player, "playHTML", "(ILjava/lang/String;Ljava/lang/String;Z)V", g_object, juri, extras, JNI_FALSE);
		else
			call(env, g_player, kind == WIDGET ? "playWidget" : "playWebArchive",
			     "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", g_object, juri, jpath, extras, JNI_FALSE);
		break;
	}
	if (failed(env))
		return 1;
	paint(env);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_norrelio_player_LibraryLoader_nativeInitialize(JNIEnv *env, jclass cls, jobject player,
		jstring sysRootDir, jstring cacheRootDir, jstring libraryDir, jstring setupCommand, jstring playerId, jlong storageLowBytes)
{
	char *sys = dup_utf(env, sysRootDir), *id = dup_utf(env, playerId);
	if (g_player)
		(*env)->DeleteGlobalRef(env, g_player);
	g_player = (*env)->NewGlobalRef(env, player);
	logf_(env, "initialize sysRootDir=%s playerId=%s storageLowBytes=%lld", sys, id, (long long)storageLowBytes);
	free(sys);
	free(id);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_norrelio_player_LibraryLoader_nativeUninitialize(JNIEnv *env, jclass cls)
{
	if (g_player)
		(*env)->DeleteGlobalRef(env, g_player);
	if (g_bitmap)
		(*env)->DeleteGlobalRef(env, g_bitmap);
	g_player = g_bitmap = NULL;
	g_kind = NONE;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_norrelio_player_SmilPlayer_nativePlay(JNIEnv *env, jobject thiz, jstring region,
		jstring juri, jstring extras, jboolean webAppMode)
{
	char *reg = dup_utf(env, region), *uri = dup_utf(env, juri), *ext = dup_utf(env, extras);
	/* The player that asks to play is the one that is called back. */
	if (g_player)
		(*env)->DeleteGlobalRef(env, g_player);
	g_player = (*env)->NewGlobalRef(env, thiz);
	logf_(env, "play region=%s uri=%s extras=%s webAppMode=%s", reg, uri, ext, webAppMode ? "true" : "false");
	stop_item(env);

	char *mime = mime_of(env, extras), *path = local_path(uri);
	enum kind kind = kind_of(mime, uri);
	int ret = 0;
	if (path && !exists(path)) {
		logf_(env, "missing %s", path);
		ret = 1;
	} else {
		update_screen(env, renderer(env));
		ret = start_item(env, kind, path, juri, extras);
	}
	pthread_mutex_lock(&g_lock);
	free(g_uri);
	g_uri = uri;
	g_state = ret == 0 ? "playing" : "failed";
	if (ret != 0)
		g_kind = NONE;
	pthread_mutex_unlock(&g_lock);
	logf_(env, "%s %s", ret == 0 ? "playing" : "failed", uri);
	free(reg);
	free(ext);
	free(mime);
	free(path);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_norrelio_player_SmilPlayer_nativeStop(JNIEnv *env, jobject thiz, jstring region)
{
	char *reg = dup_utf(env, region);
	logf_(env, "stop region=%s", reg);
	free(reg);
	stop_item(env);
	return 0;
}

JNIEXPORT void JNICALL Java_com_norrelio_player_SmilPlayer_nativeOnAccesskey(JNIEnv *env, jobject thiz, jstring key, jboolean up)
{
	char *k = dup_utf(env, key);
	logf_(env, "accesskey %s %s", k, up ? "up" : "down");
	free(k);
}

JNIEXPORT void JNICALL Java_com_norrelio_player_SmilPlayer_nativeOnNotify(JNIEnv *env, jobject thiz, jstring data)
{
	char *d = dup_utf(env, data);
	logf_(env, "notify %s", d);
	free(d);
}

JNIEXPORT void JNICALL Java_com_norrelio_player_SmilPlayer_nativeNotifyLayoutChanged(JNIEnv *env, jobject thiz, jint width, jint height)
{
	logf_(env, "layoutChanged %dx%d", width, height);
	if (width > 0 && height > 0) {
		g_width = width;
		g_height = height;
	} else {
		update_screen(env, renderer(env));
	}
	if (g_kind != NONE)
		paint(env);
}

JNIEXPORT jstring JNICALL Java_com_norrelio_player_SmilPlayer_nativeGetContentDataFileForJob(JNIEnv *env, jobject thiz, jint job,
		jstring jpath, jstring params)
{
	char *uri = dup_utf(env, jpath), *path = local_path(uri);
	jstring result = NULL;
	if (path && (strncmp(uri, "file://", 7) == 0 || exists(path)))
		result = (*env)->NewStringUTF(env, path);
	logf_(env, "contentDataFile job=%d %s => %s", job, uri, result ? path : "null");
	free(uri);
	free(path);
	return result;
}

JNIEXPORT jstring JNICALL Java_com_norrelio_player_SmilPlayer_nativeWebViewGetSmilRefreshStatus(JNIEnv *env, jobject thiz, jint object)
{
	char status[4096], *out = status;
	pthread_mutex_lock(&g_lock);
	out += sprintf(out, "{\"uri\":\"");
	for (const char *p = g_uri ? g_uri : ""; *p && out < status + sizeof status - 64; p++) {
		if (*p == '"' || *p == '\\')
			*out++ = '\\';
		*out++ = *p;
	}
	sprintf(out, "\",\"state\":\"%s\"}", g_state);
	pthread_mutex_unlock(&g_lock);
	return (*env)->NewStringUTF(env, status);
}

JNIEXPORT void JNICALL Java_com_norrelio_player_SmilPlayer_nativeNotifyJobCompletion(JNIEnv *env, jobject thiz, jint job)
{
	logf_(env, "jobCompletion job=%d", job);
}

JNIEXPORT void JNICALL Java_com_norrelio_player_SmilPlayer_nativeNotifyJobError(JNIEnv *env, jobject thiz, jint job, jint what, jint extra)
{
	logf_(env, "jobError job=%d what=%d extra=%d", job, what, extra);
}

JNIEXPORT void JNICALL Java_com_norrelio_player_SmilPlayer_nativeNotifyVideoSizeChanged(JNIEnv *env, jobject thiz, jint object, jint width, jint height)
{
	logf_(env, "videoSizeChanged object=%d %dx%d", object, width, height);
}

JNIEXPORT void JNICALL Java_com_norrelio_player_SmilPlayer_nativeNotifyVideoPlaybackCompletion(JNIEnv *env, jobject thiz, jint object)
{
	logf_(env, "videoPlaybackCompletion object=%d", object);
}

JNIEXPORT void JNICALL Java_com_norrelio_player_SmilPlayer_nativeNotifyVideoPlaybackError(JNIEnv *env, jobject thiz, jint object, jint what, jint extra)
{
	logf_(env, "videoPlaybackError object=%d what=%d extra=%d", object, what, extra);
}

JNIEXPORT void JNICALL Java_com_norrelio_player_SmilPlayer_nativeNotifyWebViewCompletion(JNIEnv *env, jobject thiz, jint object)
{
	logf_(env, "webViewCompletion object=%d", object);
}

JNIEXPORT void JNICALL Java_com_norrelio_player_SmilPlayer_nativeNotifyWebViewError(JNIEnv *env, jobject thiz, jint object, jint errorCode,
		jstring description, jstring failingUrl)
{
	char *d = dup_utf(env, description), *u = dup_utf(env, failingUrl);
	logf_(env, "webViewError object=%d code=%d description=%s url=%s", object, errorCode, d, u);
	free(d);
	free(u);
}

/* A device: the GPIO extender query answers the extender number that it is asked about. */
JNIEXPORT jint JNICALL Java_com_norrelio_player_GPIO_nativeGPIOQuery(JNIEnv *env, jclass cls, jint id)
{
	return id;
}

/* The project's own logic: the means over the region of the two frames' unsigned luma bytes,
 * x from the previous frame and y from the next: x, y, x², y², x·y. */
JNIEXPORT void JNICALL Java_com_norrelio_player_CameraSensorAlgorithm_nativeCorrelate(JNIEnv *env, jclass cls, jdoubleArray result,
		jbyteArray previous, jbyteArray next, jint x, jint y, jint width, jint height, jint lineBytes)
{
	double sum[5] = { 0 };
	jbyte *a = (*env)->GetByteArrayElements(env, previous, NULL);
	jbyte *b = (*env)->GetByteArrayElements(env, next, NULL);
	for (int row = y; row < y + height; row++) {
		for (int col = x; col < x + width; col++) {
			double u = (unsigned char)a[row * lineBytes + col], v = (unsigned char)b[row * lineBytes + col];
			sum[0] += u;
			sum[1] += v;
			sum[2] += u * u;
			sum[3] += v * v;
			sum[4] += u * v;
		}
	}
	(*env)->ReleaseByteArrayElements(env, previous, a, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, next, b, JNI_ABORT);
	double n = (double)width * height;
	for (int i = 0; i < 5 && n > 0; i++)
		sum[i] /= n;
	(*env)->SetDoubleArrayRegion(env, result, 0, 5, sum);
}

/* A device's framebuffer: two 1920x1080 ARGB frames, 7680 bytes a line. */
JNIEXPORT jobject JNICALL Java_com_norrelio_player_Aml1080FrameBuffer_nativeOpen(JNIEnv *env, jclass cls, jstring onRelease)
{
	const jlong size = 2L * 1080 * 7680;
	if (g_frames == NULL)
		g_frames = calloc(1, size);
	return g_frames ? (*env)->NewDirectByteBuffer(env, g_frames, size) : NULL;
}

JNIEXPORT void JNICALL Java_com_norrelio_player_Aml1080FrameBuffer_nativeClose(JNIEnv *env, jclass cls)
{
	free(g_frames);
	g_frames = NULL;
	g_shown_offset = -1;
}

JNIEXPORT jint JNICALL Java_com_norrelio_player_Aml1080FrameBuffer_nativeFlipFrame(JNIEnv *env, jclass cls, jint yOffset)
{
	g_shown_offset = yOffset;
	return 0;
}
