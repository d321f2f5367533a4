/*
 * Stand-in for the app's native library libandroid-codec.so, which can't be had here.
 * It holds the three functions that com.android.codec.FFmpegRecoder declares and hands on to
 * FFmpeg's libavformat: each JPEG frame becomes the next frame of an MJPEG video in an AVI file.
 */
#include <jni.h>
#include <pthread.h>
#include <libavformat/avformat.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static AVFormatContext *output;
static AVStream *stream;
static AVRational frameTime;
static int64_t frameIndex;

static void closeOutput(void)
{
	if (output == NULL)
		return;
	av_write_trailer(output);
	avio_closep(&output->pb);
	avformat_free_context(output);
	output = NULL;
}

JNIEXPORT jboolean JNICALL Java_com_android_codec_FFmpegRecoder_initRecoder(JNIEnv *env, jclass cls,
		jstring jpath, jint width, jint height, jint fps)
{
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	int ok = 0;

	pthread_mutex_lock(&lock);
	closeOutput();
	if (avformat_alloc_output_context2(&output, NULL, "avi", path) >= 0) {
		stream = avformat_new_stream(output, NULL);
		stream->codecpar->codec_type = AVMEDIA_TYPE_VIDEO;
		stream->codecpar->codec_id = AV_CODEC_ID_MJPEG;
		stream->codecpar->width = width;
		stream->codecpar->height = height;
		frameTime = (AVRational){1, fps};
		stream->time_base = frameTime;
		stream->avg_frame_rate = (AVRational){fps, 1};
		frameIndex = 0;
		ok = avio_open(&output->pb, path, AVIO_FLAG_WRITE) >= 0 && avformat_write_header(output, NULL) >= 0;
		if (!ok) {
			if (output->pb != NULL)
				avio_closep(&output->pb);
			avformat_free_context(output);
			output = NULL;
		}
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_android_codec_FFmpegRecoder_recordData(JNIEnv *env, jclass cls,
		jbyteArray data, jint size)
{
	pthread_mutex_lock(&lock);
	AVPacket *packet;
	if (output != NULL && size > 0 && (packet = av_packet_alloc()) != NULL) {
		if (av_new_packet(packet, size) == 0) {
			(*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *) packet->data);
			packet->stream_index = stream->index;
			packet->pts = packet->dts = frameIndex++;
			packet->duration = 1;
			packet->flags |= AV_PKT_FLAG_KEY;
			av_packet_rescale_ts(packet, frameTime, stream->time_base);
			av_write_frame(output, packet);
		}
		av_packet_free(&packet);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_android_codec_FFmpegRecoder_closeRecoder(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	int wasOpen = output != NULL;
	closeOutput();
	pthread_mutex_unlock(&lock);
	return wasOpen ? JNI_TRUE : JNI_FALSE;
}
