/*
 * Stand-in for the video module's JNI bridge (libffmpeg_jni): the native methods of
 * com.soldevik.video.FFmpeg that the app's jobs reach, done by running Debian's ffmpeg and ffprobe.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <signal.h>
#include <spawn.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

enum { ERR_SPAWN = -1, ERR_FFMPEG = -2, ERR_CANCELED = -3, ERR_ARGS = -4, ERR_NO_OUTPUT = -5 };

static char last_error[512];

/* ---- child processes ---- */

typedef struct { char **v; int n, cap; } args_t;

static void arg(args_t *a, const char *fmt, ...)
{
	va_list ap;
	char *s;
	va_start(ap, fmt);
	if (vasprintf(&s, fmt, ap) < 0)
		s = NULL;
	va_end(ap);
	if (a->n + 2 > a->cap) {
		a->cap = a->cap ? a->cap * 2 : 32;
		a->v = realloc(a->v, a->cap * sizeof(char *));
	}
	a->v[a->n++] = s;
	a->v[a->n] = NULL;
}

static void args_free(args_t *a)
{
	for (int i = 0; i < a->n; i++)
		free(a->v[i]);
	free(a->v);
	a->v = NULL;
	a->n = a->cap = 0;
}

/* While FFmpeg captures stderr, children write theirs to this file; else to /dev/null. */
static pthread_mutex_t stderr_lock = PTHREAD_MUTEX_INITIALIZER;
static char stderr_path[64];
static FILE *stderr_lines;

/* Starts argv with stdin from /dev/null and stdout to out_fd (or /dev/null). Returns the pid or -1. */
static pid_t spawn(char **argv, int out_fd)
{
	posix_spawn_file_actions_t fa;
	posix_spawnattr_t attr;
	sigset_t mask;
	pid_t pid;
	int rc;

	posix_spawn_file_actions_init(&fa);
	posix_spawn_file_actions_addopen(&fa, 0, "/dev/null", O_RDONLY, 0);
	if (out_fd >= 0)
		posix_spawn_file_actions_adddup2(&fa, out_fd, 1);
	else
		posix_spawn_file_actions_addopen(&fa, 1, "/dev/null", O_WRONLY, 0);
	pthread_mutex_lock(&stderr_lock);
	if (stderr_path[0])
		posix_spawn_file_actions_addopen(&fa, 2, stderr_path, O_WRONLY | O_APPEND, 0);
	else
		posix_spawn_file_actions_addopen(&fa, 2, "/dev/null", O_WRONLY, 0);
	posix_spawn_file_actions_addclosefrom_np(&fa, 3);

	posix_spawnattr_init(&attr);
	sigemptyset(&mask);
	posix_spawnattr_setsigmask(&attr, &mask);
	sigaddset(&mask, SIGPIPE);
	sigaddset(&mask, SIGINT);
	sigaddset(&mask, SIGTERM);
	sigaddset(&mask, SIGHUP);
	posix_spawnattr_setsigdefault(&attr, &mask);
	posix_spawnattr_setflags(&attr, POSIX_SPAWN_SETSIGMASK | POSIX_SPAWN_SETSIGDEF);

	rc = posix_spawnp(&pid, argv[0], &fa, &attr, argv, environ);
	pthread_mutex_unlock(&stderr_lock);
	posix_spawnattr_destroy(&attr);
	posix_spawn_file_actions_destroy(&fa);
	if (rc != 0) {
		snprintf(last_error, sizeof last_error, "cannot start %s: %s", argv[0], strerror(rc));
		return -1;
	}
	return pid;
}

static int wait_child(pid_t pid, const char *name)
{
	int status;
	while (waitpid(pid, &status, 0) < 0)
		if (errno != EINTR)
			return ERR_FFMPEG;
	if (WIFEXITED(status) && WEXITSTATUS(status) == 0)
		return 0;
	snprintf(last_error, sizeof last_error, "%s ended with status %d", name,
		 WIFEXITED(status) ? WEXITSTATUS(status) : 128 + WTERMSIG(status));
	return ERR_FFMPEG;
}

static int run(args_t *a)
{
	pid_t pid = spawn(a->v, -1);
	return pid < 0 ? ERR_SPAWN : wait_child(pid, a->v[0]);
}

/* Runs argv and returns what it wrote to stdout (malloc'd), or NULL when it failed. */
static char *run_output(args_t *a)
{
	int fds[2];
	char *out = NULL;
	size_t len = 0;
	FILE *f;
	pid_t pid;

	if (pipe2(fds, O_CLOEXEC) < 0)
		return NULL;
	pid = spawn(a->v, fds[1]);
	close(fds[1]);
	if (pid < 0) {
		close(fds[0]);
		return NULL;
	}
	f = open_memstream(&out, &len);
	char buf[4096];
	ssize_t r;
	while ((r = read(fds[0], buf, sizeof buf)) > 0 || (r < 0 && errno == EINTR))
		if (r > 0)
			fwrite(buf, 1, r, f);
	close(fds[0]);
	fclose(f);
	if (wait_child(pid, a->v[0]) != 0) {
		free(out);
		return NULL;
	}
	return out;
}

static char *jstr(JNIEnv *env, jstring s)
{
	if (s == NULL)
		return NULL;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return copy;
}

static int file_has_data(const char *path)
{
	struct stat st;
	return stat(path, &st) == 0 && st.st_size > 0;
}

/* Filter steps that turn a frame by the clockwise degrees its file asks for. */
static const char *rotation(int degrees)
{
	switch ((degrees % 360 + 360) % 360) {
	case 90: return "transpose=clock,";
	case 180: return "hflip,vflip,";
	case 270: return "transpose=cclock,";
	default: return "";
	}
}

/* ---- metadata: one open file at a time, as the Java side locks it ---- */

static struct { int open, width, height, rotate, duration; } meta;

JNIEXPORT jint JNICALL Java_com_soldevik_video_FFmpeg_nativeOpenVideoFile(JNIEnv *env, jobject thiz, jstring filename)
{
	args_t a = {0};
	char *file = jstr(env, filename), *out, *line, *save;
	int have = 0;

	memset(&meta, 0, sizeof meta);
	if (file == NULL)
		return ERR_ARGS;
	arg(&a, "ffprobe"); arg(&a, "-v"); arg(&a, "error"); arg(&a, "-select_streams"); arg(&a, "v:0");
	arg(&a, "-show_entries");
	arg(&a, "stream=width,height:stream_tags=rotate:stream_side_data=rotation:format=duration");
	arg(&a, "-of"); arg(&a, "default=noprint_wrappers=1"); arg(&a, "%s", file);
	out = run_output(&a);
	args_free(&a);
	free(file);
	if (out == NULL)
		return ERR_FFMPEG;
	for (line = strtok_r(out, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
		if (sscanf(line, "width=%d", &meta.width) == 1)
			have |= 1;
		else if (sscanf(line, "height=%d", &meta.height) == 1)
			have |= 2;
		else if (strncmp(line, "duration=", 9) == 0 && strcmp(line + 9, "N/A") != 0) {
			meta.duration = (int) (atof(line + 9) * 1000 + 0.5);
			have |= 4;
		} else if (strncmp(line, "TAG:rotate=", 11) == 0)
			meta.rotate = atoi(line + 11);
		else if (strncmp(line, "rotation=", 9) == 0)
			/* the display matrix turns counter-clockwise; the app counts clockwise */
			meta.rotate = ((-atoi(line + 9)) % 360 + 360) % 360;
	}
	free(out);
	if (have != 7) {
		snprintf(last_error, sizeof last_error, "no video stream with a size and a duration");
		return ERR_NO_OUTPUT;
	}
	meta.open = 1;
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_soldevik_video_FFmpeg_nativeExtractMetadata(JNIEnv *env, jobject thiz, jstring key)
{
	char *k = jstr(env, key), value[16];
	int found = 1;
	if (!meta.open || k == NULL)
		found = 0;
	else if (strcmp(k, "width") == 0)
		snprintf(value, sizeof value, "%d", meta.width);
	else if (strcmp(k, "height") == 0)
		snprintf(value, sizeof value, "%d", meta.height);
	else if (strcmp(k, "rotate") == 0)
		snprintf(value, sizeof value, "%d", meta.rotate);
	else if (strcmp(k, "duration") == 0)
		snprintf(value, sizeof value, "%d", meta.duration);
	else
		found = 0;
	free(k);
	return found ? (*env)->NewStringUTF(env, value) : NULL;
}

JNIEXPORT jint JNICALL Java_com_soldevik_video_FFmpeg_nativeReleaseVideoFile(JNIEnv *env, jobject thiz)
{
	meta.open = 0;
	return 0;
}

/* ---- thumbnails ---- */

JNIEXPORT jint JNICALL Java_com_soldevik_video_FFmpeg_nativeMakeThumbnail(JNIEnv *env, jobject thiz, jstring filename,
		jstring outfile, jint width, jlong timeInterval, jint rotate)
{
	args_t a = {0};
	char *in = jstr(env, filename), *out = jstr(env, outfile);
	int res = ERR_ARGS;

	if (in && out) {
		arg(&a, "ffmpeg"); arg(&a, "-nostdin"); arg(&a, "-v"); arg(&a, "error"); arg(&a, "-y");
		arg(&a, "-noautorotate"); arg(&a, "-ss"); arg(&a, "%.3f", timeInterval / 1000.0); arg(&a, "-i"); arg(&a, "%s", in);
		arg(&a, "-frames:v"); arg(&a, "1"); arg(&a, "-update"); arg(&a, "1"); arg(&a, "-q:v"); arg(&a, "3");
		if (width > 0) {
			arg(&a, "-vf"); arg(&a, "%sscale=%d:-2", rotation(rotate), (int) width);
		} else if (*rotation(rotate)) {
			arg(&a, "-vf"); arg(&a, "%snull", rotation(rotate));
		}
		arg(&a, "%s", out);
		res = run(&a);
		args_free(&a);
		if (res == 0 && !file_has_data(out)) {
			snprintf(last_error, sizeof last_error, "no frame at %lld ms", (long long) timeInterval);
			res = ERR_NO_OUTPUT;
		}
	}
	free(in);
	free(out);
	return res;
}

/* ---- transcoding: clips with their transitions, rendered into one file ---- */

typedef struct {
	char *file;
	long in, out;
	int rotate, mute, has_audio;
	char in_type[16], out_type[16];
	long in_duration, out_duration;
} clip_t;

static clip_t *clips;
static int clip_count;

static void free_clips(void)
{
	for (int i = 0; i < clip_count; i++)
		free(clips[i].file);
	free(clips);
	clips = NULL;
	clip_count = 0;
}

JNIEXPORT jint JNICALL Java_com_soldevik_video_FFmpeg_nativeInitTranscodeArray(JNIEnv *env, jobject thiz, jint clipCount)
{
	free_clips();
	if (clipCount < 0)
		return ERR_ARGS;
	clips = calloc(clipCount ? clipCount : 1, sizeof(clip_t));
	clip_count = clipCount;
	return 0;
}

static void copy_type(JNIEnv *env, char *dst, jstring type)
{
	char *t = jstr(env, type);
	snprintf(dst, 16, "%s", t ? t : "");
	free(t);
}

JNIEXPORT jint JNICALL Java_com_soldevik_video_FFmpeg_nativeAddClipToTranscodeArray(JNIEnv *env, jobject thiz,
		jint clipIndex, jstring filename, jlong clipInTime, jlong clipOutTime, jlong totalDuration, jint rotate,
		jboolean mute, jstring inTransitionType, jlong inTransitionDuration, jstring outTransitionType,
		jlong outTransitionDuration)
{
	args_t a = {0};
	clip_t *c;
	char *streams;

	if (clipIndex < 0 || clipIndex >= clip_count || filename == NULL || clipOutTime <= clipInTime
			|| clipOutTime > totalDuration) {
		snprintf(last_error, sizeof last_error, "clip %d: bad index, file or times", (int) clipIndex);
		return ERR_ARGS;
	}
	c = &clips[clipIndex];
	free(c->file);
	c->file = jstr(env, filename);
	c->in = clipInTime;
	c->out = clipOutTime;
	c->rotate = rotate;
	c->mute = mute;
	copy_type(env, c->in_type, inTransitionType);
	copy_type(env, c->out_type, outTransitionType);
	c->in_duration = inTransitionDuration;
	c->out_duration = outTransitionDuration;

	arg(&a, "ffprobe"); arg(&a, "-v"); arg(&a, "error"); arg(&a, "-select_streams"); arg(&a, "a");
	arg(&a, "-show_entries"); arg(&a, "stream=index"); arg(&a, "-of"); arg(&a, "csv=p=0"); arg(&a, "%s", c->file);
	streams = run_output(&a);
	args_free(&a);
	if (streams == NULL)
		return ERR_FFMPEG;
	c->has_audio = streams[0] != '\0';
	free(streams);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_soldevik_video_FFmpeg_nativeReleaseClips(JNIEnv *env, jobject thiz, jint index,
		jstring filename, jstring inTransitionType, jstring outTransitionType, jboolean last)
{
	if (index >= 0 && index < clip_count) {
		free(clips[index].file);
		clips[index].file = NULL;
	}
	if (last)
		free_clips();
	return 0;
}

static int crossfade_into(int i)
{
	return i > 0 && strcmp(clips[i].in_type, "crossfade") == 0 && clips[i].in_duration > 0;
}

JNIEXPORT jint JNICALL Java_com_soldevik_video_FFmpeg_nativeTranscode(JNIEnv *env, jobject thiz, jstring outFilename,
		jint frameRate, jint width, jint height, jboolean highQuality, jobject progressHandler)
{
	args_t a = {0};
	char *out = jstr(env, outFilename), *graph = NULL, cur_v[16] = "v0", cur_a[16] = "a0";
	size_t graph_len = 0;
	FILE *g;
	long total = 0;
	int res, fds[2], canceled = 0;
	pid_t pid;
	jmethodID post = NULL;

	width &= ~1;
	height &= ~1;
	if (out == NULL || clip_count == 0 || width <= 0 || height <= 0 || frameRate <= 0) {
		snprintf(last_error, sizeof last_error, "nothing to transcode at %dx%d", (int) width, (int) height);
		free(out);
		return ERR_ARGS;
	}
	for (int i = 0; i < clip_count; i++)
		if (clips[i].file == NULL) {
			snprintf(last_error, sizeof last_error, "clip %d was not added", i);
			free(out);
			return ERR_ARGS;
		}

	arg(&a, "ffmpeg"); arg(&a, "-nostdin"); arg(&a, "-v"); arg(&a, "error"); arg(&a, "-y");
	arg(&a, "-nostats"); arg(&a, "-progress"); arg(&a, "pipe:1");
	for (int i = 0; i < clip_count; i++) {
		arg(&a, "-noautorotate"); arg(&a, "-ss"); arg(&a, "%.3f", clips[i].in / 1000.0);
		arg(&a, "-t"); arg(&a, "%.3f", (clips[i].out - clips[i].in) / 1000.0); arg(&a, "-i"); arg(&a, "%s", clips[i].file);
	}

	g = open_memstream(&graph, &graph_len);
	for (int i = 0; i < clip_count; i++) {
		clip_t *c = &clips[i];
		double len = (c->out - c->in) / 1000.0;
		int fade_in = strcmp(c->in_type, "fade") == 0 && c->in_duration > 0;
		int fade_out = strcmp(c->out_type, "fade") == 0 && c->out_duration > 0;
		double in_d = c->in_duration / 1000.0, out_d = c->out_duration / 1000.0;

		fprintf(g, "[%d:v]%sscale=%d:%d:force_original_aspect_ratio=decrease,pad=%d:%d:(ow-iw)/2:(oh-ih)/2,setsar=1,"
			"fps=%d,format=yuv420p,setpts=PTS-STARTPTS,tpad=stop_mode=clone:stop_duration=1,trim=duration=%.3f",
			i, rotation(c->rotate), width, height, width, height, frameRate, len);
		if (fade_in)
			fprintf(g, ",fade=t=in:st=0:d=%.3f", in_d);
		if (fade_out)
			fprintf(g, ",fade=t=out:st=%.3f:d=%.3f", len - out_d, out_d);
		fprintf(g, ",setpts=PTS-STARTPTS[v%d];", i);

		if (c->has_audio && !c->mute)
			fprintf(g, "[%d:a]asetpts=PTS-STARTPTS,", i);
		else
			fprintf(g, "anullsrc=r=44100:cl=stereo,");
		fprintf(g, "aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo,apad,atrim=duration=%.3f", len);
		if (fade_in)
			fprintf(g, ",afade=t=in:st=0:d=%.3f", in_d);
		if (fade_out)
			fprintf(g, ",afade=t=out:st=%.3f:d=%.3f", len - out_d, out_d);
		fprintf(g, ",asetpts=PTS-STARTPTS[a%d];", i);
	}
	total = clips[0].out - clips[0].in;
	for (int i = 1; i < clip_count; i++) {
		long len = clips[i].out - clips[i].in;
		if (crossfade_into(i)) {
			double d = clips[i].in_duration / 1000.0;
			fprintf(g, "[%s][v%d]xfade=transition=fade:duration=%.3f:offset=%.3f[x%d];", cur_v, i, d,
				(total - clips[i].in_duration) / 1000.0, i);
			fprintf(g, "[%s][a%d]acrossfade=d=%.3f[y%d];", cur_a, i, d, i);
			total += len - clips[i].in_duration;
		} else {
			fprintf(g, "[%s][%s][v%d][a%d]concat=n=2:v=1:a=1[x%d][y%d];", cur_v, cur_a, i, i, i, i);
			total += len;
		}
		snprintf(cur_v, sizeof cur_v, "x%d", i);
		snprintf(cur_a, sizeof cur_a, "y%d", i);
	}
	fprintf(g, "[%s]null[vout];[%s]anull[aout]", cur_v, cur_a);
	fclose(g);

	arg(&a, "-filter_complex"); arg(&a, "%s", graph);
	arg(&a, "-map"); arg(&a, "[vout]"); arg(&a, "-map"); arg(&a, "[aout]");
	arg(&a, "-c:v"); arg(&a, "libx264"); arg(&a, "-preset"); arg(&a, highQuality ? "medium" : "veryfast");
	arg(&a, "-crf"); arg(&a, highQuality ? "20" : "26"); arg(&a, "-pix_fmt"); arg(&a, "yuv420p");
	arg(&a, "-r"); arg(&a, "%d", frameRate); arg(&a, "-c:a"); arg(&a, "aac"); arg(&a, "-b:a"); arg(&a, "128k");
	arg(&a, "-movflags"); arg(&a, "+faststart"); arg(&a, "-f"); arg(&a, "mp4"); arg(&a, "%s", out);
	free(graph);

	if (progressHandler != NULL)
		post = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, progressHandler), "postTranscodingProgress", "(II)Z");
	if (pipe2(fds, O_CLOEXEC) < 0) {
		args_free(&a);
		free(out);
		return ERR_SPAWN;
	}
	pid = spawn(a.v, fds[1]);
	close(fds[1]);
	args_free(&a);
	if (pid < 0) {
		close(fds[0]);
		free(out);
		return ERR_SPAWN;
	}

	/* -progress writes key=value lines; out_time_us is how far the output has got. */
	FILE *progress = fdopen(fds[0], "r");
	char *line = NULL;
	size_t cap = 0;
	while (getline(&line, &cap, progress) > 0) {
		long long us;
		if (canceled || post == NULL || sscanf(line, "out_time_us=%lld", &us) != 1)
			continue;
		long ms = us < 0 ? 0 : us / 1000;
		jboolean go_on = (*env)->CallBooleanMethod(env, progressHandler, post,
				(jint) (ms > total ? total : ms), (jint) total);
		if ((*env)->ExceptionCheck(env) || !go_on) {
			canceled = 1;
			kill(pid, SIGKILL);
		}
	}
	free(line);
	fclose(progress);
	res = wait_child(pid, "ffmpeg");
	if (canceled) {
		snprintf(last_error, sizeof last_error, "the progress handler asked to stop");
		res = ERR_CANCELED;
	}
	if (res != 0)
		unlink(out);
	free(out);
	return res;
}

JNIEXPORT jint JNICALL Java_com_soldevik_video_FFmpeg_nativeConcatCopy(JNIEnv *env, jobject thiz,
		jobjectArray videoSourcePaths, jstring videoOutputPath)
{
	char list[] = "/tmp/ffmpeg_jni_concat_XXXXXX", *out = jstr(env, videoOutputPath), *part = NULL;
	int fd, res, n = videoSourcePaths ? (*env)->GetArrayLength(env, videoSourcePaths) : 0;
	args_t a = {0};
	FILE *f;

	if (out == NULL || n == 0 || (fd = mkostemp(list, O_CLOEXEC)) < 0) {
		free(out);
		return ERR_ARGS;
	}
	f = fdopen(fd, "w");
	for (int i = 0; i < n; i++) {
		char *src = jstr(env, (*env)->GetObjectArrayElement(env, videoSourcePaths, i));
		fputs("file '", f);
		for (char *p = src; p && *p; p++)
			*p == '\'' ? fputs("'\\''", f) : fputc(*p, f);
		fputs("'\n", f);
		free(src);
	}
	fclose(f);

	/* Written beside the output and renamed, so the output is whole or absent. */
	if (asprintf(&part, "%s.part", out) < 0)
		part = NULL;
	arg(&a, "ffmpeg"); arg(&a, "-nostdin"); arg(&a, "-v"); arg(&a, "error"); arg(&a, "-y");
	arg(&a, "-f"); arg(&a, "concat"); arg(&a, "-safe"); arg(&a, "0"); arg(&a, "-i"); arg(&a, "%s", list);
	arg(&a, "-c"); arg(&a, "copy"); arg(&a, "-movflags"); arg(&a, "+faststart"); arg(&a, "-f"); arg(&a, "mp4");
	arg(&a, "%s", part);
	res = part ? run(&a) : ERR_ARGS;
	args_free(&a);
	unlink(list);
	if (res == 0 && rename(part, out) != 0)
		res = ERR_NO_OUTPUT;
	if (res != 0 && part)
		unlink(part);
	free(part);
	free(out);
	return res;
}

/* ---- stderr capture ---- */

JNIEXPORT jint JNICALL Java_com_soldevik_video_FFmpeg_nativeStartRedirectSTDERR(JNIEnv *env, jobject thiz)
{
	int fd, res = 0;
	pthread_mutex_lock(&stderr_lock);
	if (stderr_lines) {
		fclose(stderr_lines);
		stderr_lines = NULL;
	}
	if (stderr_path[0]) {
		res = ERR_ARGS;
	} else {
		snprintf(stderr_path, sizeof stderr_path, "/tmp/ffmpeg_jni_stderr_XXXXXX");
		if ((fd = mkostemp(stderr_path, O_CLOEXEC)) < 0) {
			stderr_path[0] = '\0';
			res = ERR_SPAWN;
		} else {
			close(fd);
		}
	}
	pthread_mutex_unlock(&stderr_lock);
	return res;
}

JNIEXPORT jint JNICALL Java_com_soldevik_video_FFmpeg_nativeStopRedirectSTDERR(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&stderr_lock);
	if (stderr_path[0]) {
		stderr_lines = fopen(stderr_path, "re");
		unlink(stderr_path);
		stderr_path[0] = '\0';
	}
	pthread_mutex_unlock(&stderr_lock);
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_soldevik_video_FFmpeg_nativeGetSTDERRString(JNIEnv *env, jobject thiz)
{
	char buf[1024];
	if (stderr_lines == NULL)
		return NULL;
	if (fgets(buf, sizeof buf, stderr_lines) == NULL) {
		fclose(stderr_lines);
		stderr_lines = NULL;
		return NULL;
	}
	for (char *p = buf; *p; p++)
		if ((unsigned char) *p >= 0x80)
			*p = '?';
	return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL Java_com_soldevik_video_FFmpeg_nativeGetLastTranscodingErrorMessage(JNIEnv *env, jobject thiz,
		jint errorCode)
{
	static const char *names[] = {"", "cannot start ffmpeg", "ffmpeg failed", "canceled", "bad arguments", "no output"};
	char msg[640];
	int i = -errorCode;
	snprintf(msg, sizeof msg, "%s: %s", i > 0 && i < 6 ? names[i] : "error", last_error);
	return (*env)->NewStringUTF(env, msg);
}

/* ---- camera frames (NV21: a w*h Y plane, then w/2*h/2 interleaved VU pairs) ---- */

static jint rotate_nv21(JNIEnv *env, jbyteArray data, jbyteArray workbuf, int w, int h, int degrees)
{
	int cw = w / 2, ch = h / 2;
	if (w <= 0 || h <= 0 || (*env)->GetArrayLength(env, data) < w * h * 3 / 2
			|| (*env)->GetArrayLength(env, workbuf) < w * h * 3 / 2)
		return ERR_ARGS;
	unsigned char *in = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
	unsigned char *out = (*env)->GetPrimitiveArrayCritical(env, workbuf, NULL);
	unsigned char *in_uv = in + w * h, *out_uv = out + w * h;
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++) {
			int o = degrees == 90 ? x * h + (h - 1 - y)
				: degrees == 180 ? (h - 1 - y) * w + (w - 1 - x)
				: (w - 1 - x) * h + y;
			out[o] = in[y * w + x];
		}
	for (int y = 0; y < ch; y++)
		for (int x = 0; x < cw; x++) {
			int o = degrees == 90 ? x * ch + (ch - 1 - y)
				: degrees == 180 ? (ch - 1 - y) * cw + (cw - 1 - x)
				: (cw - 1 - x) * ch + y;
			out_uv[2 * o] = in_uv[2 * (y * cw + x)];
			out_uv[2 * o + 1] = in_uv[2 * (y * cw + x) + 1];
		}
	(*env)->ReleasePrimitiveArrayCritical(env, workbuf, out, 0);
	(*env)->ReleasePrimitiveArrayCritical(env, data, in, JNI_ABORT);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_soldevik_video_FFmpeg_nativeRotateFrame90(JNIEnv *env, jobject thiz, jbyteArray data,
		jbyteArray workbuf, jint pixelStrideY, jint rowStrideY)
{
	return rotate_nv21(env, data, workbuf, pixelStrideY, rowStrideY, 90);
}

JNIEXPORT jint JNICALL Java_com_soldevik_video_FFmpeg_nativeRotateFrame180(JNIEnv *env, jobject thiz, jbyteArray data,
		jbyteArray workbuf, jint pixelStrideY, jint rowStrideY)
{
	return rotate_nv21(env, data, workbuf, pixelStrideY, rowStrideY, 180);
}

JNIEXPORT jint JNICALL Java_com_soldevik_video_FFmpeg_nativeRotateFrame270(JNIEnv *env, jobject thiz, jbyteArray data,
		jbyteArray workbuf, jint pixelStrideY, jint rowStrideY)
{
	return rotate_nv21(env, data, workbuf, pixelStrideY, rowStrideY, 270);
}
