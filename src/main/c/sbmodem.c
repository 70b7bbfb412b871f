/*
 * The plain stand-in for the library's sound modem, behind VoiceEncoder and VoiceDecoder (JNI).
 * A real modem would outgrow all its callers; this one is a plain FSK modem. Each frame is sent
 * as 16-tone FSK, 4 bits a symbol of 10 ms, the high nibble of each byte first. A frame's band
 * (its messageEncoderIndex) shifts the tone set. A frame is its length byte, then the kind, the
 * number fields, the text and the validation token, then a CRC-16 of all but the length byte.
 * The licence check of initVR always refuses: no key can be validated here.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define BANDS 8
#define TONES 16
#define BAUD 100 /* tones 100 Hz apart are orthogonal over one symbol */
#define BASE_HZ 1000
#define AMPLITUDE 12000
#define ONSET 2000 /* a sample above this, after silence, starts a frame */
#define GAP_SYMBOLS 2 /* silence after each frame */
#define DECODE_RATE 44100
#define MAX_TEXT 100
#define ENC(name) JNICALL Java_com_lordevia_core_VoiceEncoder_##name
#define DEC(name) JNICALL Java_com_lordevia_core_VoiceDecoder_##name

enum { KIND_TOKEN, KIND_NUMBER, KIND_TEXT, KIND_MIX, KIND_DATE, KIND_VALIDATION, KIND_HARMONIC };

typedef struct { int user, band, rate; } Encoder;

typedef struct {
    int searchBands, validBand, harmonic, started;
    short symbol[DECODE_RATE / BAUD];
    int symbolPos, inFrame, band, nibbles, lowByte; /* lowByte: a sample's first byte, or -1 */
    unsigned char frame[512];
} Decoder;

typedef struct { unsigned char b[256]; int n; } Frame;

static void *getNative(JNIEnv *env, jobject thiz, const char *field) {
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), field, "J");
    return (void *) (intptr_t) (*env)->GetLongField(env, thiz, id);
}

static void setNative(JNIEnv *env, jobject thiz, const char *field, void *value) {
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), field, "J");
    (*env)->SetLongField(env, thiz, id, (jlong) (intptr_t) value);
}

static int crc16(const unsigned char *p, int n) {
    unsigned crc = 0xFFFF;
    while (n--) {
        crc ^= (unsigned) *p++ << 8;
        for (int i = 0; i < 8; i++) crc = (crc & 0x8000) ? (crc << 1) ^ 0x1021 : crc << 1;
    }
    return crc & 0xFFFF;
}

static void put8(Frame *f, int v) { f->b[f->n++] = (unsigned char) v; }

static void put32(Frame *f, int v) {
    for (int shift = 24; shift >= 0; shift -= 8) put8(f, v >> shift);
}

static void putText(Frame *f, const unsigned char *text, int len) {
    if (len > MAX_TEXT) len = MAX_TEXT;
    put8(f, len);
    memcpy(f->b + f->n, text, len);
    f->n += len;
}

static int get32(const unsigned char *p) {
    return (int) ((uint32_t) p[0] << 24 | (uint32_t) p[1] << 16 | (uint32_t) p[2] << 8 | p[3]);
}

/* The low byte of each of the first len tokens. */
static int tokenBytes(JNIEnv *env, jintArray tokens, jint len, unsigned char *out) {
    jsize size = (*env)->GetArrayLength(env, tokens);
    if (len > size) len = size;
    if (len > MAX_TEXT) len = MAX_TEXT;
    if (len < 0) len = 0;
    jint values[MAX_TEXT];
    (*env)->GetIntArrayRegion(env, tokens, 0, len, values);
    for (int i = 0; i < len; i++) out[i] = (unsigned char) values[i];
    return len;
}

/* Builds one frame, reports its symbols, and writes its tones into the borrowed buffers. */
static void sendFrame(JNIEnv *env, jobject thiz, int band, int kind, int type, int partner,
                      int multiplier, int number, const unsigned char *text, int textLen,
                      const char *token) {
    Encoder *e = getNative(env, thiz, "mNativeEncoder");
    if (!e) return;
    Frame f = {.n = 1};
    put8(&f, kind);
    put32(&f, number);
    put32(&f, multiplier);
    put32(&f, type);
    put32(&f, partner);
    put32(&f, e->user);
    putText(&f, text, textLen);
    putText(&f, (const unsigned char *) token, (int) strlen(token));
    int crc = crc16(f.b + 1, f.n - 1);
    put8(&f, crc >> 8);
    put8(&f, crc);
    f.b[0] = (unsigned char) (f.n - 1);

    int symbols = 2 * f.n, perSymbol = e->rate / BAUD;
    jint tones[512];
    for (int i = 0; i < symbols; i++)
        tones[i] = band * TONES + ((i % 2) ? f.b[i / 2] & 15 : f.b[i / 2] >> 4);
    jintArray reported = (*env)->NewIntArray(env, symbols);
    (*env)->SetIntArrayRegion(env, reported, 0, symbols, tones);

    int bytes = (symbols + GAP_SYMBOLS) * perSymbol * 2;
    unsigned char *pcm = calloc(bytes, 1);
    for (int s = 0; s < symbols; s++) {
        double step = 2 * M_PI * (BASE_HZ + tones[s] * BAUD) / e->rate;
        for (int i = 0; i < perSymbol; i++) {
            short v = (short) lrint(AMPLITUDE * cos(step * i));
            pcm[2 * (s * perSymbol + i)] = (unsigned char) v;
            pcm[2 * (s * perSymbol + i) + 1] = (unsigned char) (v >> 8);
        }
    }

    jobject callback = (*env)->GetObjectField(env, thiz, (*env)->GetFieldID(env,
            (*env)->GetObjectClass(env, thiz), "mCallback", "Lcom/lordevia/core/VoiceEncoder$Callback;"));
    jclass type_ = (*env)->GetObjectClass(env, callback);
    (*env)->CallVoidMethod(env, callback, (*env)->GetMethodID(env, type_, "onVoiceEncoderToken", "([I)V"), reported);
    jmethodID get = (*env)->GetMethodID(env, type_, "getVoiceEncoderBuffer", "()[B");
    jmethodID release = (*env)->GetMethodID(env, type_, "freeVoiceEncoderBuffer", "(I)V");
    for (int pos = 0; pos < bytes;) {
        jbyteArray buffer = (*env)->CallObjectMethod(env, callback, get);
        if (!buffer) break;
        int n = (*env)->GetArrayLength(env, buffer);
        if (n > bytes - pos) n = bytes - pos;
        (*env)->SetByteArrayRegion(env, buffer, 0, n, (const jbyte *) pcm + pos);
        (*env)->CallVoidMethod(env, callback, release, n);
        (*env)->DeleteLocalRef(env, buffer);
        pos += n;
    }
    free(pcm);
}

JNIEXPORT void ENC(initSB)(JNIEnv *env, jobject thiz, jobject context, jstring companyId,
                           jstring appId, jint userId, jint messageEncoderIndex) {
    Encoder *e = calloc(1, sizeof(Encoder));
    e->user = userId;
    e->band = messageEncoderIndex;
    e->rate = DECODE_RATE;
    free(getNative(env, thiz, "mNativeEncoder"));
    setNative(env, thiz, "mNativeEncoder", e);
}

JNIEXPORT void ENC(startSB)(JNIEnv *env, jobject thiz, jint sampleRate, jint bufferSize) {
    Encoder *e = getNative(env, thiz, "mNativeEncoder");
    if (e) e->rate = sampleRate;
}

JNIEXPORT void ENC(encodeMsgSB)(JNIEnv *env, jobject thiz, jint index, jintArray token, jint len) {
    unsigned char text[MAX_TEXT];
    int n = tokenBytes(env, token, len, text);
    sendFrame(env, thiz, index, KIND_TOKEN, 0, 0, 0, 0, text, n, "");
}

JNIEXPORT void ENC(encodeSB)(JNIEnv *env, jobject thiz, jint index, jint retailerId, jint category,
                             jint multiplier, jint number, jint minimumPeriodMin, jint minimumPeriodHr) {
    sendFrame(env, thiz, index, KIND_NUMBER, retailerId, category, multiplier, number, NULL, 0, "");
}

JNIEXPORT void ENC(encodeTextSB)(JNIEnv *env, jobject thiz, jint index, jint retailerId, jint category,
                                 jintArray token, jint len, jint minimumPeriodMin, jint minimumPeriodHr) {
    unsigned char text[MAX_TEXT];
    int n = tokenBytes(env, token, len, text);
    sendFrame(env, thiz, index, KIND_TEXT, retailerId, category, 0, 0, text, n, "");
}

JNIEXPORT void ENC(encodeMixSB)(JNIEnv *env, jobject thiz, jint index, jint retailerId, jint category,
                                jintArray token, jint len, jint minimumPeriod) {
    unsigned char text[MAX_TEXT];
    int n = tokenBytes(env, token, len, text);
    sendFrame(env, thiz, index, KIND_MIX, retailerId, category, 0, minimumPeriod, text, n, "");
}

JNIEXPORT void ENC(encodeWithDateSB)(JNIEnv *env, jobject thiz, jint index, jint retailerId,
                                     jint category, jint multiplier, jint number, jint date,
                                     jint month, jint year) {
    char expiry[40];
    snprintf(expiry, sizeof expiry, "%d/%d/%d", date, month, year);
    sendFrame(env, thiz, index, KIND_DATE, retailerId, category, multiplier, number, NULL, 0, expiry);
}

JNIEXPORT void ENC(encodeValidationSB)(JNIEnv *env, jobject thiz, jint index, jint multiplier,
                                       jstring orderId, jstring seller, jstring date, jstring customer) {
    jstring fields[] = {orderId, seller, date, customer};
    char token[4 * MAX_TEXT + 4] = "";
    for (int i = 0; i < 4; i++) {
        const char *s = fields[i] ? (*env)->GetStringUTFChars(env, fields[i], NULL) : "";
        strncat(token, s, MAX_TEXT);
        if (i < 3) strcat(token, ",");
        if (fields[i]) (*env)->ReleaseStringUTFChars(env, fields[i], s);
    }
    sendFrame(env, thiz, index, KIND_VALIDATION, 0, 0, multiplier, 0, NULL, 0, token);
}

JNIEXPORT void ENC(encodeHarmonicSB)(JNIEnv *env, jobject thiz, jintArray token, jint len, jint count) {
    Encoder *e = getNative(env, thiz, "mNativeEncoder");
    unsigned char text[MAX_TEXT];
    int n = tokenBytes(env, token, len, text);
    if (e) sendFrame(env, thiz, e->band, KIND_HARMONIC, 0, 0, 0, 0, text, n, "");
}

JNIEXPORT void ENC(stopSB)(JNIEnv *env, jobject thiz) {}

JNIEXPORT void ENC(uninitSB)(JNIEnv *env, jobject thiz) {
    free(getNative(env, thiz, "mNativeEncoder"));
    setNative(env, thiz, "mNativeEncoder", NULL);
}

JNIEXPORT jint ENC(getMaxEncoderIndex)(JNIEnv *env, jobject thiz) { return BANDS - 1; }

static Decoder *decoder(JNIEnv *env, jobject thiz) {
    Decoder *d = getNative(env, thiz, "mNativeDecoder");
    if (!d) {
        d = calloc(1, sizeof(Decoder));
        d->harmonic = 1;
        d->lowByte = -1;
        setNative(env, thiz, "mNativeDecoder", d);
    }
    return d;
}

static void refuseLicence(JNIEnv *env, jobject thiz) {
    jmethodID callback = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "onInitVRCallback", "(II)V");
    (*env)->CallVoidMethod(env, thiz, callback, 0, 0);
}

JNIEXPORT void DEC(initVR__Landroid_content_Context_2Ljava_lang_String_2Ljava_lang_String_2I)(
        JNIEnv *env, jobject thiz, jobject context, jstring key, jstring signature, jint maxEncoderIndex) {
    refuseLicence(env, thiz);
}

JNIEXPORT void DEC(initVR__Landroid_content_Context_2Ljava_lang_String_2Ljava_lang_String_2)(
        JNIEnv *env, jobject thiz, jobject context, jstring key, jstring signature) {
    refuseLicence(env, thiz);
}

JNIEXPORT void DEC(startVR)(JNIEnv *env, jobject thiz, jint maxEncoderIndex, jint maxBandMultiplier) {
    Decoder *d = decoder(env, thiz);
    d->searchBands = maxEncoderIndex < BANDS ? maxEncoderIndex + 1 : BANDS;
    d->validBand = maxBandMultiplier;
    d->started = 1;
    d->inFrame = 0;
}

JNIEXPORT void DEC(setValidBandVR)(JNIEnv *env, jobject thiz, jint maxBandMultiplier) {
    decoder(env, thiz)->validBand = maxBandMultiplier;
}

JNIEXPORT void DEC(enableDecodeHarmonicSB)(JNIEnv *env, jobject thiz, jboolean enabled,
                                           jfloat version, jintArray deviceModels, jint geofence) {
    decoder(env, thiz)->harmonic = enabled;
}

JNIEXPORT void DEC(stopVR)(JNIEnv *env, jobject thiz) {
    Decoder *d = getNative(env, thiz, "mNativeDecoder");
    if (d) d->started = 0;
}

JNIEXPORT void DEC(uninitVR)(JNIEnv *env, jobject thiz) {
    free(getNative(env, thiz, "mNativeDecoder"));
    setNative(env, thiz, "mNativeDecoder", NULL);
}

JNIEXPORT jint DEC(getMaxEncoderIndex)(JNIEnv *env, jobject thiz) { return BANDS - 1; }

/* The strongest tone of the searched bands, or -1 when no tone holds half the symbol's energy. */
static int strongestTone(Decoder *d) {
    const int n = DECODE_RATE / BAUD;
    double energy = 0, best = 0;
    int bestTone = -1;
    for (int i = 0; i < n; i++) energy += (double) d->symbol[i] * d->symbol[i];
    for (int tone = 0; tone < d->searchBands * TONES; tone++) {
        double coeff = 2 * cos(2 * M_PI * (BASE_HZ + tone * BAUD) / DECODE_RATE), s1 = 0, s2 = 0;
        for (int i = 0; i < n; i++) {
            double s0 = d->symbol[i] + coeff * s1 - s2;
            s2 = s1;
            s1 = s0;
        }
        double power = s1 * s1 + s2 * s2 - coeff * s1 * s2;
        if (power > best) best = power, bestTone = tone;
    }
    return best > 0.5 * energy * n / 2 ? bestTone : -1;
}

static void reportFrame(JNIEnv *env, jobject thiz, Decoder *d) {
    int len = d->frame[0];
    const unsigned char *p = d->frame + 1;
    if (len < 25 || crc16(p, len - 2) != (p[len - 2] << 8 | p[len - 1])) return;
    int textLen = p[21];
    int tokenLen = p[22 + textLen];
    if (22 + textLen + 1 + tokenLen + 2 != len) return;
    if ((p[0] == KIND_HARMONIC && !d->harmonic) || d->band > d->validBand) return;
    int number = get32(p + 1);
    jbyteArray text = (*env)->NewByteArray(env, textLen);
    (*env)->SetByteArrayRegion(env, text, 0, textLen, (const jbyte *) p + 22);
    jbyteArray token = (*env)->NewByteArray(env, tokenLen);
    (*env)->SetByteArrayRegion(env, token, 0, tokenLen, (const jbyte *) p + 23 + textLen);
    jmethodID onRecognized = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz),
            "onRecognized", "(IIIIIIIII[B[B)V");
    (*env)->CallVoidMethod(env, thiz, onRecognized, get32(p + 17), get32(p + 5), abs(number),
            d->band, get32(p + 9), get32(p + 13), number < 0, 1, 1, text, token);
}

static void decodeSample(JNIEnv *env, jobject thiz, Decoder *d, short sample) {
    if (!d->inFrame) {
        if (abs(sample) < ONSET) return;
        d->inFrame = 1;
        d->symbolPos = d->nibbles = 0;
        d->band = -1;
    }
    d->symbol[d->symbolPos++] = sample;
    if (d->symbolPos < DECODE_RATE / BAUD) return;
    d->symbolPos = 0;
    int tone = strongestTone(d);
    if (tone < 0 || (d->band >= 0 && tone / TONES != d->band)) {
        d->inFrame = 0;
        return;
    }
    d->band = tone / TONES;
    int nibble = tone % TONES, at = d->nibbles / 2;
    d->frame[at] = (d->nibbles++ % 2) ? (d->frame[at] | nibble) : nibble << 4;
    if (d->nibbles >= 2 && d->nibbles == 2 * (d->frame[0] + 1)) {
        d->inFrame = 0;
        reportFrame(env, thiz, d);
    }
}

JNIEXPORT void DEC(decodeSB)(JNIEnv *env, jobject thiz, jbyteArray buf, jint len) {
    Decoder *d = getNative(env, thiz, "mNativeDecoder");
    if (!d || !d->started) return;
    jbyte *bytes = (*env)->GetByteArrayElements(env, buf, NULL);
    for (int i = 0; i < len; i++) {
        if (d->lowByte < 0) {
            d->lowByte = (unsigned char) bytes[i];
            continue;
        }
        decodeSample(env, thiz, d, (short) (d->lowByte | bytes[i] << 8));
        d->lowByte = -1;
    }
    (*env)->ReleaseByteArrayElements(env, buf, bytes, JNI_ABORT);
}

JNIEXPORT jfloat DEC(distanceFromAP)(JNIEnv *env, jobject thiz, jfloat deviceGeoX, jfloat deviceGeoY) {
    return sqrtf(deviceGeoX * deviceGeoX + deviceGeoY * deviceGeoY);
}

JNIEXPORT jboolean DEC(isWithinRadius)(JNIEnv *env, jobject thiz, jfloat lat1, jfloat lng1,
                                       jfloat lat2, jfloat lng2, jfloat radiusMeter) {
    double rad = M_PI / 180, dLat = (lat2 - lat1) * rad, dLng = (lng2 - lng1) * rad;
    double a = sin(dLat / 2) * sin(dLat / 2)
            + cos(lat1 * rad) * cos(lat2 * rad) * sin(dLng / 2) * sin(dLng / 2);
    return 2 * 6371000.0 * asin(sqrt(a)) <= radiusMeter;
}
