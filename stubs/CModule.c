/*
 * Stand-in for the native library "CModule" (the app's signal-processing core, which this
 * repository does not hold). It is a plain replacement, not the original FFT-domain and MP3-domain
 * algorithms: each symbol adds one of two tones to the host samples (F1 for +1, F2 for -1), and
 * the decoders measure the two tones' energies. Sync is a fixed +-1 pattern found by correlation;
 * the data bits are the tail-biting convolutional code of ConvCoder, decoded with a Viterbi search
 * and checked by encoding the data bits again with ConvCoder (its parity bits are the crc).
 * The packet layouts and positions are the ones the Java callers read: FFT packets of 178176 samples
 * (sync 30720, then 288 symbols of 512), MP3 packets of 61056 (sync 5760, then 55296 of data).
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define F1 4000.0
#define F2 6000.0
#define FLOOR_AMP 30.0
#define SYNC_THRESHOLD 0.5
#define CODED_BITS 144

static const int PATTERN[15] = {1, 0, 0, 0, 1, 0, 0, 1, 1, 0, 1, 0, 1, 1, 1};
static const int GENERATORS[3][7] = {{1, 0, 1, 1, 0, 1, 1}, {1, 1, 1, 1, 0, 0, 1}, {1, 1, 1, 0, 1, 0, 1}};

/* ---------- tones ---------- */

static double tone_rate = 0;
static double cos1[1024], sin1[1024], cos2[1024], sin2[1024];

static void set_rate(double rate) {
    if (rate == tone_rate) return;
    tone_rate = rate;
    for (int i = 0; i < 1024; i++) {
        cos1[i] = cos(2 * M_PI * F1 * i / rate);
        sin1[i] = sin(2 * M_PI * F1 * i / rate);
        cos2[i] = cos(2 * M_PI * F2 * i / rate);
        sin2[i] = sin(2 * M_PI * F2 * i / rate);
    }
}

/* The sample of the tone of symbol s (+1 or -1) at absolute position pos. */
static double tone(int s, long pos, double rate) {
    return sin(2 * M_PI * (s > 0 ? F1 : F2) * pos / rate);
}

static short clamp16(double v) {
    if (v > 32767) return 32767;
    if (v < -32768) return -32768;
    return (short) lrint(v);
}

/* (E1 - E2) / (E1 + E2 + floor) over x[0..len): near +1 for the F1 tone, -1 for F2, 0 for neither. */
static double tone_ratio(const short *x, int len) {
    double c1 = 0, s1 = 0, c2 = 0, s2 = 0;
    for (int i = 0; i < len; i++) {
        c1 += x[i] * cos1[i];
        s1 += x[i] * sin1[i];
        c2 += x[i] * cos2[i];
        s2 += x[i] * sin2[i];
    }
    double e1 = c1 * c1 + s1 * s1, e2 = c2 * c2 + s2 * s2;
    double floor = FLOOR_AMP * len / 2.0;
    return (e1 - e2) / (e1 + e2 + floor * floor);
}

/* ---------- convolutional code (rate 1/3, constraint 7, tail-biting) ---------- */

static void conv_outputs(int state, int bit, int out[3]) {
    for (int k = 0; k < 3; k++) {
        int v = GENERATORS[k][0] * bit;
        for (int c = 1; c < 7; c++) v += GENERATORS[k][c] * ((state >> (c - 1)) & 1);
        out[k] = v & 1;
    }
}

/* The signs (+1 or -1) of the three outputs of every state and input bit. */
static double branch_sign[64][2][3];

static void init_branches(void) {
    static int done = 0;
    if (done) return;
    for (int s = 0; s < 64; s++) {
        for (int bit = 0; bit < 2; bit++) {
            int out[3];
            conv_outputs(s, bit, out);
            for (int k = 0; k < 3; k++) branch_sign[s][bit][k] = out[k] ? 1 : -1;
        }
    }
    done = 1;
}

/* Viterbi over every start state; soft[i] > 0 means coded bit 1. Writes the 48 input bits. */
static void viterbi(const double *soft, int *bits) {
    enum { STEPS = CODED_BITS / 3 };
    static unsigned char from[STEPS][64];
    double best = -1e300;
    init_branches();
    for (int s0 = 0; s0 < 64; s0++) {
        double metric[64], next[64];
        for (int s = 0; s < 64; s++) metric[s] = s == s0 ? 0 : -1e300;
        for (int i = 0; i < STEPS; i++) {
            for (int s = 0; s < 64; s++) next[s] = -1e300;
            for (int s = 0; s < 64; s++) {
                if (metric[s] <= -1e299) continue;
                for (int bit = 0; bit < 2; bit++) {
                    const double *sign = branch_sign[s][bit];
                    double m = metric[s] + sign[0] * soft[3 * i] + sign[1] * soft[3 * i + 1] + sign[2] * soft[3 * i + 2];
                    int ns = ((s << 1) | bit) & 63;
                    if (m > next[ns]) {
                        next[ns] = m;
                        from[i][ns] = (unsigned char) s;
                    }
                }
            }
            memcpy(metric, next, sizeof metric);
        }
        if (metric[s0] > best) {
            best = metric[s0];
            int s = s0;
            for (int i = STEPS - 1; i >= 0; i--) {
                bits[i] = s & 1;
                s = from[i][s];
            }
        }
    }
}

/* The code word of the 48 input bits, as ConvCoder builds it (the register starts with the last bits). */
static void conv_encode(const int *bits, int *coded) {
    int state = 0;
    for (int c = 1; c < 7; c++) state |= bits[CODED_BITS / 3 - c] << (c - 1);
    for (int i = 0; i < CODED_BITS / 3; i++) {
        conv_outputs(state, bits[i], coded + 3 * i);
        state = ((state << 1) | bits[i]) & 63;
    }
}

static jintArray java_conv_encode(JNIEnv *env, const int *bits32) {
    jclass cls = (*env)->FindClass(env, "com/example/xuyueqing/infohiding/utils/ConvCoder");
    jmethodID encode = (*env)->GetStaticMethodID(env, cls, "encode", "([I)[I");
    jintArray in = (*env)->NewIntArray(env, 32);
    (*env)->SetIntArrayRegion(env, in, 0, 32, (const jint *) bits32);
    jintArray out = (jintArray) (*env)->CallStaticObjectMethod(env, cls, encode, in);
    (*env)->DeleteLocalRef(env, in);
    (*env)->DeleteLocalRef(env, cls);
    return out;
}

/* Decodes the soft coded bits into {crc ok, 32 data bits}. */
static jintArray decode_packet(JNIEnv *env, const double *soft) {
    int bits[CODED_BITS / 3], path[CODED_BITS], result[33];
    viterbi(soft, bits);
    conv_encode(bits, path);
    jintArray again = java_conv_encode(env, bits);
    jint coded[CODED_BITS];
    (*env)->GetIntArrayRegion(env, again, 0, CODED_BITS, coded);
    (*env)->DeleteLocalRef(env, again);
    result[0] = 1;
    for (int i = 0; i < CODED_BITS; i++) if (coded[i] != path[i]) result[0] = 0;
    for (int i = 0; i < 32; i++) result[i + 1] = bits[i];
    jintArray out = (*env)->NewIntArray(env, 33);
    (*env)->SetIntArrayRegion(env, out, 0, 33, (const jint *) result);
    return out;
}

static jdoubleArray sync_report(JNIEnv *env, int found, double position, double metric, double neighbour) {
    double r[4] = {found, position, metric, neighbour != 0 ? metric / neighbour : 0};
    jdoubleArray out = (*env)->NewDoubleArray(env, 4);
    (*env)->SetDoubleArrayRegion(env, out, 0, 4, r);
    return out;
}

/* ---------- FFT family: packets of 178176 samples, sync 30 blocks of 1024, data 288 symbols of 512 ---------- */

#define FFT_RATE 44100.0
#define FFT_PACKET 178176
#define FFT_SYNC 30720
#define FFT_HOP 128

static int fft_sync_symbol(int block) {
    int b = PATTERN[block / 2];
    return block % 2 == 0 ? 2 * b - 1 : 1 - 2 * b;
}

JNIEXPORT void JNICALL Java_com_example_xuyueqing_infohiding_jnifunc_JniFFTModeEnc_encodeInit(JNIEnv *env, jclass cls) {
    set_rate(FFT_RATE);
}

JNIEXPORT void JNICALL Java_com_example_xuyueqing_infohiding_jnifunc_JniFFTModeEnc_encodeFree(JNIEnv *env, jclass cls) {
}

JNIEXPORT jshortArray JNICALL Java_com_example_xuyueqing_infohiding_jnifunc_JniFFTModeEnc_encodeData(
        JNIEnv *env, jclass cls, jobjectArray frame, jintArray secret, jint packIndex, jdouble gain) {
    int length = FFT_PACKET + 1024;
    short *host = calloc(length, sizeof(short));
    jint symbols[288];
    jshortArray channel0 = (jshortArray) (*env)->GetObjectArrayElement(env, frame, 0);
    (*env)->GetShortArrayRegion(env, channel0, 0, length, host);
    (*env)->GetIntArrayRegion(env, secret, 0, 288, symbols);
    double amplitude = 2000 * gain;
    /* The callers add out[FFT_PACKET..] onto the next call's out[0..1023]: the input is carried there
     * and a later call adds only its symbols to its first 1024 samples. */
    for (int j = 0; j < FFT_PACKET; j++) {
        int s = j < FFT_SYNC ? fft_sync_symbol(j / 1024) : symbols[(j - FFT_SYNC) / 512];
        host[j] = clamp16((j < 1024 && packIndex > 0 ? 0 : host[j]) + amplitude * tone(s, j, FFT_RATE));
    }
    jshortArray out = (*env)->NewShortArray(env, length);
    (*env)->SetShortArrayRegion(env, out, 0, length, host);
    free(host);
    return out;
}

/* Sync search: call k brings the window at start + 128 k; hop h is the block at start + 128 h. */
static struct {
    int start, calls, capacity;
    double *ratio;
} fft_sync;

static double fft_ratio(int hop) {
    return hop < 0 || hop >= fft_sync.capacity ? 0 : fft_sync.ratio[hop];
}

static double fft_metric(int hop) {
    double m = 0;
    for (int b = 0; b < 30; b++) m += fft_sync_symbol(b) * fft_ratio(hop + 8 * b);
    return m / 30;
}

JNIEXPORT void JNICALL Java_com_example_xuyueqing_infohiding_jnifunc_JniFFTModeDec_SyncInit(JNIEnv *env, jclass cls, jint start, jint locked) {
    set_rate(FFT_RATE);
    free(fft_sync.ratio);
    fft_sync.start = start;
    fft_sync.calls = 0;
    fft_sync.capacity = 1024;
    fft_sync.ratio = calloc(fft_sync.capacity, sizeof(double));
}

JNIEXPORT jdoubleArray JNICALL Java_com_example_xuyueqing_infohiding_jnifunc_JniFFTModeDec_SyncDetect(JNIEnv *env, jclass cls, jshortArray window) {
    short x[2048];
    (*env)->GetShortArrayRegion(env, window, 0, 2048, x);
    int k = fft_sync.calls++;
    if (k + 9 > fft_sync.capacity) {
        fft_sync.capacity *= 2;
        fft_sync.ratio = realloc(fft_sync.ratio, fft_sync.capacity * sizeof(double));
    }
    /* the window holds hops k .. k + 8 whole; only the last one is new after the first call */
    for (int h = k == 0 ? 0 : 8; h <= 8; h++) {
        fft_sync.ratio[k + h] = tone_ratio(x + FFT_HOP * h + 32, 960);
    }
    int hop = k - 471;
    double metric = fft_metric(hop), before = fft_metric(hop - 1), after = fft_metric(hop + 1);
    int found = metric >= SYNC_THRESHOLD && metric >= before && metric >= after;
    return sync_report(env, found, fft_sync.start + FFT_HOP * hop, metric, fmax(before, after));
}

JNIEXPORT void JNICALL Java_com_example_xuyueqing_infohiding_jnifunc_JniFFTModeDec_SyncFree(JNIEnv *env, jclass cls) {
    free(fft_sync.ratio);
    fft_sync.ratio = NULL;
    fft_sync.capacity = 0;
}

JNIEXPORT void JNICALL Java_com_example_xuyueqing_infohiding_jnifunc_JniFFTModeDec_DataInit(JNIEnv *env, jclass cls) {
    set_rate(FFT_RATE);
}

JNIEXPORT void JNICALL Java_com_example_xuyueqing_infohiding_jnifunc_JniFFTModeDec_DataFree(JNIEnv *env, jclass cls) {
}

JNIEXPORT jintArray JNICALL Java_com_example_xuyueqing_infohiding_jnifunc_JniFFTModeDec_DataDecode(JNIEnv *env, jclass cls, jshortArray data) {
    static short x[148480];
    double d[288], soft[CODED_BITS];
    (*env)->GetShortArrayRegion(env, data, 0, 148480, x);
    for (int i = 0; i < 288; i++) d[i] = tone_ratio(x + 512 * i + 24, 464);
    /* groups of four symbols: (2c[2m]-1, 2c[2m+1]-1, 1-2c[2m], 1-2c[2m+1]) */
    for (int m = 0; m < 72; m++) {
        soft[2 * m] = d[4 * m] - d[4 * m + 2];
        soft[2 * m + 1] = d[4 * m + 1] - d[4 * m + 3];
    }
    return decode_packet(env, soft);
}

/* ---------- MP3 family: packets of 61056 samples, sync 15 symbols of 384, data 144 bits of 384 ---------- */

#define MP3_PACKET 61056
#define MP3_SYNC 5760
#define MP3_SYMBOL 384
#define MP3_HOP 144
#define MP3_DELAY 1329

static struct {
    double rate;
    int packets;
    int (*coded)[CODED_BITS];
    long position;
    short delay[2][MP3_DELAY];
    int slot;
} mp3_enc;


JNIEXPORT void JNICALL Java_com_example_xuyueqing_infohiding_jnifunc_JniMP3NonUniformEncode_encodeInit(
        JNIEnv *env, jclass cls, jint frames, jlong rate, jlong channels, jint mode, jobjectArray info, jint channelCount) {
    mp3_enc.rate = rate;
    mp3_enc.packets = frames / MP3_PACKET + 1;
    mp3_enc.position = 0;
    mp3_enc.slot = 0;
    memset(mp3_enc.delay, 0, sizeof mp3_enc.delay);
    free(mp3_enc.coded);
    mp3_enc.coded = calloc(mp3_enc.packets, sizeof *mp3_enc.coded);

    jclass gb = (*env)->FindClass(env, "com/example/xuyueqing/infohiding/utils/GbCodec");
    jmethodID buildSymbolHeaders = (*env)->GetStaticMethodID(env, gb, "buildSymbolHeaders", "(IIII)[[I");
    jobjectArray headers = (*env)->CallStaticObjectMethod(env, gb, buildSymbolHeaders, 10, 6, mode / 2, mp3_enc.packets);
    jclass bc = (*env)->FindClass(env, "com/example/xuyueqing/infohiding/utils/BlockCoder");
    jobject coder = (*env)->NewObject(env, bc, (*env)->GetMethodID(env, bc, "<init>", "(I)V"), 2 * (mode / 2));
    jmethodID encodeBlocks = (*env)->GetMethodID(env, bc, "encodeBlocks", "([[II)[[I");
    jobjectArray payloads = (*env)->CallObjectMethod(env, coder, encodeBlocks, info, mp3_enc.packets);

    for (int p = 0; p < mp3_enc.packets; p++) {
        int bits[32];
        jintArray header = (*env)->GetObjectArrayElement(env, headers, p);
        jintArray payload = (*env)->GetObjectArrayElement(env, payloads, p);
        (*env)->GetIntArrayRegion(env, header, 0, 16, (jint *) bits);
        (*env)->GetIntArrayRegion(env, payload, 0, 16, (jint *) bits + 16);
        jintArray coded = java_conv_encode(env, bits);
        (*env)->GetIntArrayRegion(env, coded, 0, CODED_BITS, (jint *) mp3_enc.coded[p]);
        (*env)->DeleteLocalRef(env, coded);
        (*env)->DeleteLocalRef(env, header);
        (*env)->DeleteLocalRef(env, payload);
    }
}

static int mp3_sync_symbol(int index) {
    return 2 * PATTERN[index] - 1;
}

JNIEXPORT jobjectArray JNICALL Java_com_example_xuyueqing_infohiding_jnifunc_JniMP3NonUniformEncode_encodeData(
        JNIEnv *env, jclass cls, jobjectArray frame, jdouble gain, jint channels) {
    short in[2][1152], out[2][1152];
    for (int c = 0; c < 2; c++) {
        jshortArray channel = (*env)->GetObjectArrayElement(env, frame, c);
        (*env)->GetShortArrayRegion(env, channel, 0, 1152, in[c]);
        (*env)->DeleteLocalRef(env, channel);
    }
    double amplitude = 500 * gain;
    for (int j = 0; j < 1152; j++) {
        long pos = mp3_enc.position + j;
        long p = pos / MP3_PACKET;
        int offset = (int) (pos % MP3_PACKET);
        double mark = 0;
        if (p < mp3_enc.packets) {
            int s = offset < MP3_SYNC ? mp3_sync_symbol(offset / MP3_SYMBOL)
                                      : 2 * mp3_enc.coded[p][(offset - MP3_SYNC) / MP3_SYMBOL] - 1;
            mark = amplitude * tone(s, pos, mp3_enc.rate);
        }
        /* the output is delayed by MP3_DELAY samples, as the codec's would be */
        for (int c = 0; c < 2; c++) {
            out[c][j] = mp3_enc.delay[c][mp3_enc.slot];
            mp3_enc.delay[c][mp3_enc.slot] = c < channels ? clamp16(in[c][j] + mark) : 0;
        }
        mp3_enc.slot = (mp3_enc.slot + 1) % MP3_DELAY;
    }
    mp3_enc.position += 1152;
    jobjectArray result = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "[S"), NULL);
    for (int c = 0; c < 2; c++) {
        jshortArray channel = (*env)->NewShortArray(env, 1152);
        (*env)->SetShortArrayRegion(env, channel, 0, 1152, out[c]);
        (*env)->SetObjectArrayElement(env, result, c, channel);
        (*env)->DeleteLocalRef(env, channel);
    }
    return result;
}

/* Sync search: the samples since start, channel 0, one frame then 144 more a call. */
static struct {
    double rate;
    int start, calls, length, capacity;
    short *samples;
} mp3_sync;

static double mp3_ratio(int position) {
    if (position < 0 || position + MP3_SYMBOL > mp3_sync.length) return 0;
    return tone_ratio(mp3_sync.samples + position + 24, MP3_SYMBOL - 48);
}

static double mp3_metric(int position) {
    double m = 0;
    for (int b = 0; b < 15; b++) m += mp3_sync_symbol(b) * mp3_ratio(position + MP3_SYMBOL * b);
    return m / 15;
}

JNIEXPORT void JNICALL Java_com_example_xuyueqing_infohiding_jnifunc_JniMP3ModeDec_LameInit(JNIEnv *env, jclass cls, jint frames, jint channels, jlong rate) {
    mp3_sync.rate = rate;
}

JNIEXPORT void JNICALL Java_com_example_xuyueqing_infohiding_jnifunc_JniMP3ModeDec_SyncInit(JNIEnv *env, jclass cls, jint start, jint locked) {
    set_rate(mp3_sync.rate);
    mp3_sync.start = start;
    mp3_sync.calls = 0;
    mp3_sync.length = 0;
}

JNIEXPORT void JNICALL Java_com_example_xuyueqing_infohiding_jnifunc_JniMP3ModeDec_decodeFrameData(JNIEnv *env, jclass cls, jobjectArray frame, jint n) {
    if (mp3_sync.length + n > mp3_sync.capacity) {
        mp3_sync.capacity = 2 * (mp3_sync.length + n);
        mp3_sync.samples = realloc(mp3_sync.samples, mp3_sync.capacity * sizeof(short));
    }
    jshortArray channel0 = (*env)->GetObjectArrayElement(env, frame, 0);
    (*env)->GetShortArrayRegion(env, channel0, 1152 - n, n, mp3_sync.samples + mp3_sync.length);
    (*env)->DeleteLocalRef(env, channel0);
    mp3_sync.length += n;
    mp3_sync.calls++;
}

JNIEXPORT jdoubleArray JNICALL Java_com_example_xuyueqing_infohiding_jnifunc_JniMP3ModeDec_SyncDetect(JNIEnv *env, jclass cls) {
    int candidate = MP3_HOP * (mp3_sync.calls - 1 - 271);
    double metric = mp3_metric(candidate);
    double before = mp3_metric(candidate - MP3_HOP), after = mp3_metric(candidate + MP3_HOP);
    int found = metric >= SYNC_THRESHOLD && metric >= before && metric >= after;
    return sync_report(env, found, mp3_sync.start + candidate, metric, fmax(before, after));
}

JNIEXPORT void JNICALL Java_com_example_xuyueqing_infohiding_jnifunc_JniMP3ModeDec_SyncFree(JNIEnv *env, jclass cls) {
    free(mp3_sync.samples);
    mp3_sync.samples = NULL;
    mp3_sync.capacity = 0;
    mp3_sync.length = 0;
}

JNIEXPORT void JNICALL Java_com_example_xuyueqing_infohiding_jnifunc_JniMP3ModeDec_initmfbuf(JNIEnv *env, jclass cls, jshortArray buf, jint position) {
}

JNIEXPORT jintArray JNICALL Java_com_example_xuyueqing_infohiding_jnifunc_JniMP3ModeDec_DataDecode(JNIEnv *env, jclass cls, jshortArray buf, jint position, jint length) {
    int count = MP3_PACKET - MP3_SYNC;
    double soft[CODED_BITS];
    short *x = calloc(count, sizeof(short));
    set_rate(mp3_sync.rate);
    int available = length - position < count ? length - position : count;
    if (available > 0) (*env)->GetShortArrayRegion(env, buf, position, available, x);
    for (int i = 0; i < CODED_BITS; i++) soft[i] = tone_ratio(x + MP3_SYMBOL * i + 24, MP3_SYMBOL - 48);
    free(x);
    return decode_packet(env, soft);
}
