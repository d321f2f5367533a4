/*
 * Stand-in for the app's native player library libSonixLive.so, which can't be had here.
 * It holds the functions that com.VelreRel.VideoActivity declares and hands on to FFmpeg's
 * libavformat to read an AVI file; each JPEG frame of its video goes, as it is, to
 * VideoActivity.onReceiveVideoData(byte[]).
 */
#include <jni.h>
#include <pthread.h>
#include <libavformat/avformat.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static AVFormatContext *input;
static int videoStream = -1;
static int position;	/* seconds, of the last frame handed on */

static void closeInput(void)
{
	if (input != NULL)
		avformat_close_input(&input);
	videoStream = -1;
	position = 0;
}

/* Returns 0, or -1 when the file holds no readable video. */
JNIEXPORT jint JNICALL Java_com_VelreRel_VideoActivity_decodeinit(JNIEnv *env, jclass cls, jstring jpath)
{
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);

	pthread_mutex_lock(&lock);
	closeInput();
	if (avformat_open_input(&input, path, NULL, NULL) == 0 && avformat_find_stream_info(input, NULL) >= 0)
		videoStream = av_find_best_stream(input, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
	if (videoStream < 0)
		closeInput();
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	return videoStream < 0 ? -1 : 0;
}

/* Hands the next video frame on; returns 1, or 0 at the end of the file. */
JNIEXPORT jint JNICALL Java_com_VelreRel_VideoActivity_stepFrame(JNIEnv *env, jclass cls)
{
	AVPacket *packet = av_packet_alloc();
	jbyteArray frame = NULL;

	pthread_mutex_lock(&lock);
	while (input != NULL && av_read_frame(input, packet) >= 0) {
		if (packet->stream_index == videoStream) {
			AVStream *stream = input->streams[videoStream];
			if (packet->pts != AV_NOPTS_VALUE)
				position = (int) (packet->pts * av_q2d(stream->time_base));
			frame = (*env)->NewByteArray(env, packet->size);
			(*env)->SetByteArrayRegion(env, frame, 0, packet->size, (jbyte *) packet->data);
			av_packet_unref(packet);
			break;
		}
		av_packet_unref(packet);
	}
	pthread_mutex_unlock(&lock);
	av_packet_free(&packet);

	if (frame == NULL)
		return 0;
	jmethodID onReceive = (*env)->GetStaticMethodID(env, cls, "onReceiveVideoData", "([B)V");
	(*env)->CallStaticVoidMethod(env, cls, onReceive, frame);
	(*env)->DeleteLocalRef(env, frame);
	return 1;
}

JNIEXPORT jint JNICALL Java_com_VelreRel_VideoActivity_decodeClose(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	closeInput();
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_VelreRel_VideoActivity_currentTime(JNIEnv *env, jclass cls)
{
	return position;
}

JNIEXPORT void JNICALL Java_com_VelreRel_VideoActivity_seekTime(JNIEnv *env, jclass cls, jint seconds)
{
	pthread_mutex_lock(&lock);
	if (input != NULL) {
		AVStream *stream = input->streams[videoStream];
		int64_t target = av_rescale_q((int64_t) seconds * AV_TIME_BASE, AV_TIME_BASE_Q, stream->time_base);
		if (av_seek_frame(input, videoStream, target, AVSEEK_FLAG_BACKWARD) >= 0)
			position = seconds;
	}
	pthread_mutex_unlock(&lock);
}

/* Seconds. */
JNIEXPORT jdouble JNICALL Java_com_VelreRel_VideoActivity_duration(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	double seconds = input != NULL && input->duration != AV_NOPTS_VALUE ? input->duration / (double) AV_TIME_BASE : 0;
	pthread_mutex_unlock(&lock);
	return seconds;
}

JNIEXPORT jint JNICALL Java_com_VelreRel_VideoActivity_getHeigth(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	int height = input != NULL ? input->streams[videoStream]->codecpar->height : 0;
	pthread_mutex_unlock(&lock);
	return height;
}

JNIEXPORT jint JNICALL Java_com_VelreRel_VideoActivity_getWidth(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	int width = input != NULL ? input->streams[videoStream]->codecpar->width : 0;
	pthread_mutex_unlock(&lock);
	return width;
}
