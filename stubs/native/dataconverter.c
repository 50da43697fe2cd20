/*
 * Stand-in for the native converter library "dataconverter" (libdataconverter.so), which cannot
 * be had. A plain JNI library for com.renvetro.kdi01.dataconverter.DataConvert, built by the Maven
 * build with gcc against the JDK's JNI headers; one function per native method of DataConvert.
 *
 * What it computes from its input:
 *  - the converted data is a copy of the first `length` bytes of the payload;
 *  - Rtc conversions: params[3] (result) = 0, params[4] (content length) = that length,
 *    params[5] (HTTP status) = the status passed in params[0], or 200 when it is 0;
 *  - Beacon conversion: params[0] (result) = 0, params[1] (length) = that length,
 *    params[2] (offset) = 0, params[3] (version) = 1; extra is left as it is.
 */
#include <jni.h>
#include <stdlib.h>

/* A new byte[] holding the first length bytes of payload (clamped to the array's size). */
static jbyteArray copy_payload(JNIEnv *env, jbyteArray payload, jint length)
{
	jsize size = (*env)->GetArrayLength(env, payload);
	jsize n = length < 0 ? 0 : (length > size ? size : length);
	jbyteArray out = (*env)->NewByteArray(env, n);
	if (out == NULL || n == 0) {
		return out;
	}
	jbyte *buf = malloc((size_t) n);
	if (buf == NULL) {
		return NULL;
	}
	(*env)->GetByteArrayRegion(env, payload, 0, n, buf);
	(*env)->SetByteArrayRegion(env, out, 0, n, buf);
	free(buf);
	return out;
}

static jbyteArray convert_rtc(JNIEnv *env, jbyteArray payload, jint length, jintArray params)
{
	jbyteArray out = copy_payload(env, payload, length);
	if (out == NULL) {
		return NULL;
	}
	jint p[6];
	(*env)->GetIntArrayRegion(env, params, 0, 6, p);
	if ((*env)->ExceptionCheck(env)) {
		return NULL;
	}
	p[3] = 0;
	p[4] = (*env)->GetArrayLength(env, out);
	p[5] = p[0] == 0 ? 200 : p[0];
	(*env)->SetIntArrayRegion(env, params, 0, 6, p);
	return out;
}

JNIEXPORT jbyteArray JNICALL
Java_com_renvetro_kdi01_dataconverter_DataConvert_ConvertToBeaconData(
	JNIEnv *env, jobject self, jbyteArray payload, jint length, jbyteArray extra, jintArray params)
{
	jbyteArray out = copy_payload(env, payload, length);
	if (out == NULL) {
		return NULL;
	}
	jint p[4];
	p[0] = 0;
	p[1] = (*env)->GetArrayLength(env, out);
	p[2] = 0;
	p[3] = 1;
	(*env)->SetIntArrayRegion(env, params, 0, 4, p);
	return out;
}

JNIEXPORT jbyteArray JNICALL
Java_com_renvetro_kdi01_dataconverter_DataConvert_ConvertToRtcSpotSearchData(
	JNIEnv *env, jobject self, jbyteArray payload, jint length, jintArray params, jint eco)
{
	return convert_rtc(env, payload, length, params);
}

JNIEXPORT jbyteArray JNICALL
Java_com_renvetro_kdi01_dataconverter_DataConvert_ConvertToRtcTvSpotDetailSearchData(
	JNIEnv *env, jobject self, jbyteArray payload, jint length, jintArray params)
{
	return convert_rtc(env, payload, length, params);
}

JNIEXPORT jbyteArray JNICALL
Java_com_renvetro_kdi01_dataconverter_DataConvert_ConvertToRtcTvSpotSearchData(
	JNIEnv *env, jobject self, jbyteArray payload, jint length, jintArray params)
{
	return convert_rtc(env, payload, length, params);
}

JNIEXPORT jbyteArray JNICALL
Java_com_renvetro_kdi01_dataconverter_DataConvert_ConvertToRtcSpotDetailSearchData(
	JNIEnv *env, jobject self, jbyteArray payload, jint length, jintArray params)
{
	return convert_rtc(env, payload, length, params);
}

JNIEXPORT jbyteArray JNICALL
Java_com_renvetro_kdi01_dataconverter_DataConvert_ConvertToRtcWeatherAlertData(
	JNIEnv *env, jobject self, jbyteArray payload, jint length, jintArray params)
{
	return convert_rtc(env, payload, length, params);
}

JNIEXPORT jbyteArray JNICALL
Java_com_renvetro_kdi01_dataconverter_DataConvert_ConvertToRtcWeatherPointListData(
	JNIEnv *env, jobject self, jbyteArray payload, jint length, jintArray params)
{
	return convert_rtc(env, payload, length, params);
}

JNIEXPORT jbyteArray JNICALL
Java_com_renvetro_kdi01_dataconverter_DataConvert_ConvertToRtcWeatherAreaInfoData(
	JNIEnv *env, jobject self, jbyteArray payload, jint length, jintArray params)
{
	return convert_rtc(env, payload, length, params);
}

JNIEXPORT jbyteArray JNICALL
Java_com_renvetro_kdi01_dataconverter_DataConvert_ConvertToRtcWeatherInfoData(
	JNIEnv *env, jobject self, jbyteArray payload, jint length, jintArray params)
{
	return convert_rtc(env, payload, length, params);
}
