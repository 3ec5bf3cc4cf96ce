/*
 * record-stream2: the natives of kr.co.torrorex.ipcamViewer.RecordVideo.
 * Records a camera's live stream (HTTP MJPEG or RTSP) into an MP4 by remuxing (stream copy) with FFmpeg.
 * startRecording blocks until stopRecording raises the stop flag, the stream ends or fails, or 60 s pass.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/time.h>

#define MAX_RECORD_US (60LL * 1000000LL)
#define IO_TIMEOUT_US "10000000"

typedef struct RecordPack {
    volatile int stop;
    int64_t deadline; /* av_gettime_relative() limit */
} RecordPack;

/* FFmpeg polls this while blocked in I/O: non-zero aborts the call. */
static int interrupt_cb(void *opaque)
{
    RecordPack *pack = (RecordPack *)opaque;
    return pack->stop || av_gettime_relative() > pack->deadline;
}

static int open_input(AVFormatContext **in, int src_type, const char *url, RecordPack *pack)
{
    AVDictionary *opts = NULL;
    int ret;

    *in = avformat_alloc_context();
    if (!*in)
        return AVERROR(ENOMEM);
    (*in)->interrupt_callback.callback = interrupt_cb;
    (*in)->interrupt_callback.opaque = pack;

    if (src_type == 0) {
        /* MJPEG over HTTP carries no timestamps: stamp packets as they arrive */
        av_dict_set(&opts, "use_wallclock_as_timestamps", "1", 0);
        av_dict_set(&opts, "rw_timeout", IO_TIMEOUT_US, 0);
    } else {
        av_dict_set(&opts, "rtsp_transport", "tcp", 0);
        av_dict_set(&opts, "timeout", IO_TIMEOUT_US, 0);
    }
    ret = avformat_open_input(in, url, NULL, &opts);
    av_dict_free(&opts);
    if (ret < 0)
        return ret; /* avformat_open_input frees *in on failure */
    return avformat_find_stream_info(*in, NULL);
}

JNIEXPORT jint JNICALL
Java_kr_co_torrorex_ipcamViewer_RecordVideo_checkConnectivity(JNIEnv *env, jobject thiz, jstring jurl)
{
    RecordPack pack = { 0, 0 };
    AVFormatContext *in = NULL;
    const char *url;
    int ret;

    if (!jurl)
        return AVERROR(EINVAL);
    url = (*env)->GetStringUTFChars(env, jurl, NULL);
    pack.deadline = av_gettime_relative() + 10 * 1000000LL;
    ret = open_input(&in, (*env)->GetStringUTFLength(env, jurl) > 7 && !strncmp(url, "http://", 7) ? 0 : 1, url, &pack);
    avformat_close_input(&in);
    (*env)->ReleaseStringUTFChars(env, jurl, url);
    return ret < 0 ? ret : 0;
}

JNIEXPORT jint JNICALL
Java_kr_co_torrorex_ipcamViewer_RecordVideo_startRecording(JNIEnv *env, jobject thiz, jint src_type,
                                                           jstring jurl, jstring jdst)
{
    RecordPack *pack;
    AVFormatContext *in = NULL, *out = NULL;
    AVPacket *pkt = NULL;
    int *stream_map = NULL;
    int header_written = 0, packets = 0, ret;
    unsigned i;
    const char *url, *dst;
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jfieldID fid = (*env)->GetFieldID(env, cls, "pRecordPack", "J");
    jmethodID started = (*env)->GetMethodID(env, cls, "ffmpeg_ndk_recording_started", "()V");

    if (!fid || !started || !jurl || !jdst)
        return AVERROR(EINVAL);

    pack = calloc(1, sizeof(RecordPack));
    if (!pack)
        return AVERROR(ENOMEM);
    pack->deadline = av_gettime_relative() + MAX_RECORD_US;
    /* publish at once, so stopRecording can reach a recording that is still connecting */
    (*env)->MonitorEnter(env, thiz);
    (*env)->SetLongField(env, thiz, fid, (jlong)(intptr_t)pack);
    (*env)->MonitorExit(env, thiz);

    url = (*env)->GetStringUTFChars(env, jurl, NULL);
    dst = (*env)->GetStringUTFChars(env, jdst, NULL);

    ret = open_input(&in, src_type, url, pack);
    if (ret < 0)
        goto end;

    ret = avformat_alloc_output_context2(&out, NULL, "mp4", dst);
    if (ret < 0)
        goto end;
    /* wall-clock timestamps start far from zero: shift the recording to start at 0 */
    out->avoid_negative_ts = AVFMT_AVOID_NEG_TS_MAKE_ZERO;

    stream_map = calloc(in->nb_streams, sizeof(int));
    if (!stream_map) {
        ret = AVERROR(ENOMEM);
        goto end;
    }
    for (i = 0; i < in->nb_streams; i++) {
        AVCodecParameters *par = in->streams[i]->codecpar;
        AVStream *os;
        stream_map[i] = -1;
        if ((par->codec_type != AVMEDIA_TYPE_VIDEO && par->codec_type != AVMEDIA_TYPE_AUDIO)
            || avformat_query_codec(out->oformat, par->codec_id, FF_COMPLIANCE_NORMAL) != 1)
            continue;
        os = avformat_new_stream(out, NULL);
        if (!os) {
            ret = AVERROR(ENOMEM);
            goto end;
        }
        ret = avcodec_parameters_copy(os->codecpar, par);
        if (ret < 0)
            goto end;
        os->codecpar->codec_tag = 0; /* let the MP4 muxer choose its own tag */
        os->time_base = in->streams[i]->time_base;
        stream_map[i] = os->index;
    }
    if (out->nb_streams == 0) {
        ret = AVERROR_STREAM_NOT_FOUND;
        goto end;
    }

    /* no interrupt callback on the file: the trailer is written after the stop flag is raised */
    ret = avio_open(&out->pb, dst, AVIO_FLAG_WRITE);
    if (ret < 0)
        goto end;
    ret = avformat_write_header(out, NULL);
    if (ret < 0)
        goto end;
    header_written = 1;

    pkt = av_packet_alloc();
    if (!pkt) {
        ret = AVERROR(ENOMEM);
        goto end;
    }
    while (!interrupt_cb(pack)) {
        AVStream *ist, *ost;
        ret = av_read_frame(in, pkt);
        if (ret < 0)
            break;
        if (pkt->stream_index >= (int)in->nb_streams || stream_map[pkt->stream_index] < 0) {
            av_packet_unref(pkt);
            continue;
        }
        ist = in->streams[pkt->stream_index];
        ost = out->streams[stream_map[pkt->stream_index]];
        pkt->stream_index = ost->index;
        av_packet_rescale_ts(pkt, ist->time_base, ost->time_base);
        pkt->pos = -1;
        ret = av_interleaved_write_frame(out, pkt); /* takes the packet's reference */
        if (ret < 0)
            break;
        if (packets++ == 0) {
            (*env)->CallVoidMethod(env, thiz, started);
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionDescribe(env);
                (*env)->ExceptionClear(env);
            }
        }
    }
    ret = 0;

end:
    if (header_written)
        av_write_trailer(out);
    av_packet_free(&pkt);
    if (out && out->pb)
        avio_closep(&out->pb);
    avformat_free_context(out);
    avformat_close_input(&in);
    free(stream_map);
    (*env)->ReleaseStringUTFChars(env, jurl, url);
    (*env)->ReleaseStringUTFChars(env, jdst, dst);
    if (ret < 0)
        return ret;
    return packets > 0 ? 0 : AVERROR_EOF;
}

JNIEXPORT void JNICALL
Java_kr_co_torrorex_ipcamViewer_RecordVideo_stopRecording(JNIEnv *env, jobject thiz, jlong handle)
{
    RecordPack *pack = (RecordPack *)(intptr_t)handle;
    if (pack)
        pack->stop = 1;
}

JNIEXPORT jint JNICALL
Java_kr_co_torrorex_ipcamViewer_RecordVideo_freeRecordPack(JNIEnv *env, jobject thiz, jlong handle)
{
    free((RecordPack *)(intptr_t)handle);
    return 0;
}
