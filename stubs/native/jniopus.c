/*
 * Stand-in for the app's native Opus library (libjniopus): the JNI side of
 * com.milalia.eptt.opus.Opus, handing the coding on to Debian's libopus.
 *
 * A blob is one count byte, one size byte per frame, then the frames. Each frame is 20 ms:
 * 320 samples at 16 kHz, or 160 samples at 8 kHz for quality 11. Quality i codes
 * NUM_FRAMES[i] frames of FRAME_SIZE[i] bytes (the tables of Opus.java). A frame of size 1
 * and payload 0 is the filler that Opus.fillHole writes: it is decoded as a lost frame.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <opus/opus.h>

#define MAX_QUALITY 11
static const int FRAME_SIZE[] = {5, 10, 20, 25, 30, 30, 40, 50, 60, 70, 80, 14};

typedef struct {
    OpusEncoder *enc;
    int enc_rate;
    OpusDecoder *dec[2]; /* 0: 16 kHz, 1: 8 kHz */
    int quality;
    int gain;
} codec;

static int rate_for(int quality) { return quality == MAX_QUALITY ? 8000 : 16000; }

static codec *get(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID fid = (*env)->GetFieldID(env, cls, "context", "[B");
    jbyteArray ctx = (jbyteArray)(*env)->GetObjectField(env, self, fid);
    codec *c = NULL;
    if (ctx == NULL) {
        c = calloc(1, sizeof(codec));
        c->quality = MAX_QUALITY;
        ctx = (*env)->NewByteArray(env, sizeof(c));
        (*env)->SetByteArrayRegion(env, ctx, 0, sizeof(c), (jbyte *)&c);
        (*env)->SetObjectField(env, self, fid, ctx);
    } else {
        (*env)->GetByteArrayRegion(env, ctx, 0, sizeof(c), (jbyte *)&c);
    }
    return c;
}

static void close_encoder(codec *c) {
    if (c->enc) opus_encoder_destroy(c->enc);
    c->enc = NULL;
}

static void open_encoder(codec *c) {
    int err;
    c->enc_rate = rate_for(c->quality);
    c->enc = opus_encoder_create(c->enc_rate, 1, OPUS_APPLICATION_VOIP, &err);
    if (err != OPUS_OK) { c->enc = NULL; return; }
    opus_encoder_ctl(c->enc, OPUS_SET_VBR(0));
    opus_encoder_ctl(c->enc, OPUS_SET_BITRATE(FRAME_SIZE[c->quality] * 8 * 50));
}

JNIEXPORT void JNICALL Java_com_milalia_eptt_opus_Opus_init(JNIEnv *env, jobject self) {
    get(env, self);
}

JNIEXPORT void JNICALL Java_com_milalia_eptt_opus_Opus_initEncoder(JNIEnv *env, jobject self) {
    codec *c = get(env, self);
    close_encoder(c);
    open_encoder(c);
}

JNIEXPORT void JNICALL Java_com_milalia_eptt_opus_Opus_cleanupEncoder(JNIEnv *env, jobject self) {
    close_encoder(get(env, self));
}

JNIEXPORT void JNICALL Java_com_milalia_eptt_opus_Opus_setQualityInternal(JNIEnv *env, jobject self, jint quality) {
    codec *c = get(env, self);
    if (quality < 0 || quality > MAX_QUALITY) return;
    c->quality = quality;
    if (c->enc) {
        if (c->enc_rate != rate_for(quality)) {
            close_encoder(c);
            open_encoder(c);
        } else {
            opus_encoder_ctl(c->enc, OPUS_SET_BITRATE(FRAME_SIZE[quality] * 8 * 50));
        }
    }
}

/* Codes numFrames frames of the PCM into one blob; null when there is no encoder or too little PCM. */
JNIEXPORT jbyteArray JNICALL Java_com_milalia_eptt_opus_Opus_encode(JNIEnv *env, jobject self, jint numFrames, jshortArray pcm) {
    codec *c = get(env, self);
    if (c->enc == NULL || pcm == NULL || numFrames <= 0) return NULL;
    int spf = c->enc_rate / 50, size = FRAME_SIZE[c->quality];
    if ((*env)->GetArrayLength(env, pcm) < numFrames * spf) return NULL;
    int len = 1 + numFrames * (1 + size);
    unsigned char *out = malloc(len);
    jshort *in = (*env)->GetShortArrayElements(env, pcm, NULL);
    out[0] = (unsigned char)numFrames;
    unsigned char *p = out + 1 + numFrames;
    int ok = 1;
    for (int i = 0; i < numFrames && ok; i++) {
        int n = opus_encode(c->enc, in + i * spf, spf, p, size);
        if (n > 0 && n < size) n = opus_packet_pad(p, n, size) == OPUS_OK ? size : -1;
        ok = n == size;
        out[1 + i] = (unsigned char)size;
        p += size;
    }
    (*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
    jbyteArray blob = NULL;
    if (ok) {
        blob = (*env)->NewByteArray(env, len);
        (*env)->SetByteArrayRegion(env, blob, 0, len, (jbyte *)out);
    }
    free(out);
    return blob;
}

JNIEXPORT void JNICALL Java_com_milalia_eptt_opus_Opus_initDecoder(JNIEnv *env, jobject self) {
    codec *c = get(env, self);
    for (int k = 0; k < 2; k++) {
        int err;
        if (c->dec[k]) opus_decoder_destroy(c->dec[k]);
        c->dec[k] = opus_decoder_create(k ? 8000 : 16000, 1, &err);
        if (err != OPUS_OK) c->dec[k] = NULL;
        else opus_decoder_ctl(c->dec[k], OPUS_SET_GAIN(c->gain));
    }
}

JNIEXPORT void JNICALL Java_com_milalia_eptt_opus_Opus_cleanupDecoder(JNIEnv *env, jobject self) {
    codec *c = get(env, self);
    for (int k = 0; k < 2; k++) {
        if (c->dec[k]) opus_decoder_destroy(c->dec[k]);
        c->dec[k] = NULL;
    }
}

JNIEXPORT void JNICALL Java_com_milalia_eptt_opus_Opus_setDecoderGain(JNIEnv *env, jobject self, jint gain) {
    codec *c = get(env, self);
    c->gain = gain;
    for (int k = 0; k < 2; k++)
        if (c->dec[k]) opus_decoder_ctl(c->dec[k], OPUS_SET_GAIN(gain));
}

/* Decodes a blob into PCM, 20 ms a frame; null when the blob is malformed or there is no decoder. */
JNIEXPORT jshortArray JNICALL Java_com_milalia_eptt_opus_Opus_decode(JNIEnv *env, jobject self, jbyteArray encoded) {
    codec *c = get(env, self);
    if (encoded == NULL) return NULL;
    int len = (*env)->GetArrayLength(env, encoded);
    if (len < 1) return NULL;
    jbyte *in = (*env)->GetByteArrayElements(env, encoded, NULL);
    int n = (unsigned char)in[0], total = 1 + n;
    if (len < total) { (*env)->ReleaseByteArrayElements(env, encoded, in, JNI_ABORT); return NULL; }
    int narrow = n == 8 && (unsigned char)in[1] == FRAME_SIZE[MAX_QUALITY];
    for (int i = 0; i < n; i++) total += (unsigned char)in[1 + i];
    OpusDecoder *dec = c->dec[narrow];
    jshortArray result = NULL;
    if (dec != NULL && total <= len) {
        int spf = narrow ? 160 : 320;
        opus_int16 *pcm = calloc((size_t)n * spf, sizeof(opus_int16));
        unsigned char *p = (unsigned char *)in + 1 + n;
        for (int i = 0; i < n; i++) {
            int size = (unsigned char)in[1 + i];
            int lost = size == 1 && p[0] == 0;
            if (opus_decode(dec, lost ? NULL : p, lost ? 0 : size, pcm + i * spf, spf, 0) < 0)
                memset(pcm + i * spf, 0, spf * sizeof(opus_int16));
            p += size;
        }
        result = (*env)->NewShortArray(env, n * spf);
        (*env)->SetShortArrayRegion(env, result, 0, n * spf, pcm);
        free(pcm);
    }
    (*env)->ReleaseByteArrayElements(env, encoded, in, JNI_ABORT);
    return result;
}

JNIEXPORT void JNICALL Java_com_milalia_eptt_opus_Opus_setDebugFilter(JNIEnv *env, jobject self, jint filter) {
    /* libopus has no debug output to filter. */
}
