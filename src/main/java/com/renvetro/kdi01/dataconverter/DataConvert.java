package com.renvetro.kdi01.dataconverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import app.common.Logger;

/**
 * データ変換クラス
 */
public class DataConvert {
    private static final String logTag = "DataConvert";

    /**
     * ライブラリのロード結果
     */
    private static boolean    libraryLoaded = false;
    
    /**
     * リクエストシーケンス番号
     */
    private int requestSequence = 0;

    /**
     * ライブラリがロードされているかの判定
     *
     * @return true→ロード成功、false→ロード失敗
     */
    public static boolean isLibraryLoaded() {
		return libraryLoaded;
	}

    /**
     * データ変換クラスの初期化（ネイティブライブラリのロード）
     */
    static {
        // Runs once, when the class loads. A failed load is only logged, so callers must check
        // isLibraryLoaded() or the -1 results.
        try {
            System.loadLibrary("dataconverter");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError ex) {
            Logger.error(logTag, "<<<<<<<<<< loadLibrary failed >>>>>>>>>>\n"+ex);
        }
    }

    /**
     * Beacon パケットのデータ変換
     *
     * @param payload   変換対象（Beacon パケット）
     * @param beacon    変換結果
     * @return 変換結果（-1:変換ライブラリロード失敗、それ以外はネイティブライブラリの結果）
     */
    public int convertBeaconData (byte[] payload, BeaconData beacon) {
        if (!isLibraryLoaded()) {
            return -1;
        }
        // Slots filled by the native call: [0] result code, [1] length, [2] offset, [3] version.
        // Slots it leaves untouched stay 0.
        int[] params = new int[4];
        // A Java array cannot be resized, so setExtra always receives this zero-length array.
        // BeaconData discards it anyway.
        byte[] extra = new byte[0];
        // A null payload throws NullPointerException here, after the library check.
        byte[] converted = ConvertToBeaconData(payload, payload.length, extra, params);
        beacon.setExtra(extra);
        beacon.setLength(params[1]);
        beacon.setPayload(converted);
        beacon.setOffset(params[2]);
        beacon.setVersion(params[3]);
        return params[0];
    }

    /**
     * 送信データの変換（スポット検索）
     * 変換後データはコンテンツ長までを先頭部、残りを後続部として分割する
     *
     * @param payload   変換元データ
     * @param data      変換先データ
     * @param status    置き換え値
     * @param eco       1のときリクエストシーケンス番号を更新して渡す
     * @return 変換結果（-1:変換ライブラリロード失敗、2:読み込み失敗、それ以外はネイティブライブラリの結果）
     */
    public int convertRtcSpotSearchData(byte[] payload, RtcData data, int status, int eco) {
        if (!isLibraryLoaded()) {
            return -1;
        }
        // Shared slot layout for all Rtc conversions. [0] status, [1] sequence or tvinfo, [2]
        // weekinfo go in. [3] result, [4] content length, [5] HTTP status are read back out.
        int[] params = new int[6];
        params[0] = status;

        params[1] = 0;
        params[2] = 0;
        if (eco == 1) {
            // Keeps the sequence in 1..32768. For example, 32767 becomes 32768, and 32768 masks to
            // 0 and becomes 1. A sent sequence is therefore never 0.
            this.requestSequence = (this.requestSequence & 0x7FFF) + 1;
            params[1] = this.requestSequence;
        }

        byte[] converted = ConvertToRtcSpotSearchData(payload, payload.length, params, eco);

        // Chunk size matches the default readSize of 4096 below.
        byte[] buffer = new byte[4096];
        ByteArrayInputStream input = null;
        try {
            // A null result is split as no data, so the native result code still comes back.
            input = new ByteArrayInputStream(converted != null ? converted : new byte[0]);
            try {
                ByteArrayOutputStream firstData = new ByteArrayOutputStream();

                // Copies at most params[4] bytes into the first part. If params[4] <= 0, the
                // first part is empty and every byte goes to the second part. If converted is
                // shorter, the second part is empty.
                while (input.available() > 0 && firstData.size() < params[4]) {
                    int readSize = 4096;
                    // Trims the last read so it stops exactly at the content length. With
                    // params[4] = 5000, the reads are 4096, then 5000 - 4096 = 904.
                    if (firstData.size() + buffer.length > params[4]) {
                        // バッファが要求サイズを超えたときの読み込みサイズ取得
                        readSize = params[4] - firstData.size();
                    }
                    // available() > 0 guarantees read returns at least 1 byte here, never -1.
                    readSize = input.read(buffer, 0, readSize);
                    firstData.write(buffer, 0, readSize);
                }
                data.setFirstPart(firstData.toByteArray());
                firstData.close();

                ByteArrayOutputStream secondData = new ByteArrayOutputStream();
                // Everything after the content length becomes the second part.
                while (input.available() > 0) {
                    int readSize = input.read(buffer);
                    secondData.write(buffer, 0, readSize);
                }

                data.setSecondPart(secondData.toByteArray());

                data.setContentLength(params[4]);
                // getSecondPart is non-null here because it was just set from toByteArray.
                data.setSecondPartLength(data.getSecondPart().length);
                data.setStatusCode(params[5]);

                secondData.close();
            }
            catch (IOException e) {
                // On a read failure, both parts are cleared, status becomes 204, and the method
                // returns 2 instead of the native result.
                data.setFirstPart(null);
                data.setContentLength(0);
                data.setSecondPart(null);
                data.setSecondPartLength(0);
                data.setStatusCode(HttpURLConnection.HTTP_NO_CONTENT);
                return 2;
            }
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                   ;
                }
            }
        }
        // The native result in [3] is returned only after both parts have been split.
        return params[3];
    }

    /**
     * 送信データの変換（テレビスポット詳細検索）
     *
     * @param payload   変換元データ
     * @param data      変換先データ
     * @param status    置き換え値
     * @return 変換結果（-1:変換ライブラリロード失敗、それ以外はネイティブライブラリの結果）
     */
    public int convertRtcTvSpotDetailSearchData(byte[] payload, RtcData data, int status) {
        if (!isLibraryLoaded()) {
            return -1;
        }
        int[] params = new int[6];
        params[0] = status;
        params[1] = 0;
        params[2] = 0;
        // This method has no fallback: the first part is exactly what the native call returned,
        // which may be null or empty.
        byte[] converted = ConvertToRtcTvSpotDetailSearchData(payload, payload.length, params);
        data.setFirstPart(converted);
        data.setContentLength(params[4]);
        data.setStatusCode(params[5]);
        return params[3];
    }

    /**
     * 送信データの変換（テレビスポット検索）
     *
     * @param payload   変換元データ
     * @param data      変換先データ
     * @param status    置き換え値
     * @return 変換結果（-1:変換ライブラリロード失敗、それ以外はネイティブライブラリの結果）
     */
    public int convertRtcTvSpotSearchData(byte[] payload, RtcData data, int status) {
        if (!isLibraryLoaded()) {
            return -1;
        }
        int[] params = new int[6];
        params[0] = status;
        params[1] = 0;
        params[2] = 0;
        byte[] converted = ConvertToRtcTvSpotSearchData(payload, payload.length, params);
        data.setFirstPart(converted);
        data.setContentLength(params[4]);
        data.setStatusCode(params[5]);
        return params[3];
    }

    /**
     * 送信データの変換（スポット詳細検索）
     *
     * @param payload   変換元データ
     * @param data      変換先データ
     * @param status    置き換え値
     * @return 変換結果（-1:変換ライブラリロード失敗、それ以外はネイティブライブラリの結果）
     */
    public int convertRtcSpotDetailSearchData(byte[] payload, RtcData data, int status) {
        if (!isLibraryLoaded()) {
            return -1;
        }
        int[] params = new int[6];
        params[0] = status;
        params[1] = 0;
        params[2] = 0;
        byte[] converted = ConvertToRtcSpotDetailSearchData(payload, payload.length, params);
        data.setFirstPart(converted);
        data.setContentLength(params[4]);
        data.setStatusCode(params[5]);
        return params[3];
    }

    /**
     * 送信データの変換（気象警報）
     *
     * @param payload   変換元データ
     * @param data      変換先データ
     * @param status    置き換え値
     * @return 変換結果（-1:変換ライブラリロード失敗、それ以外はネイティブライブラリの結果）
     */
    public int convertRtcWeatherAlertData(byte[] payload, RtcData data, int status) {
        if (!isLibraryLoaded()) {
            return -1;
        }
        int[] params = new int[6];
        params[0] = status;
        params[1] = 0;
        params[2] = 0;
        byte[] converted = ConvertToRtcWeatherAlertData(payload, payload.length, params);
        data.setFirstPart(converted);
        // KDIエラー
        if (params[5] != HttpURLConnection.HTTP_OK) {
            // Substitutes a body only when the status is not 200 and the native call produced
            // nothing. A non-empty converted result is kept as is.
            if ((converted == null) || (converted.length <= 0)) {
                // KDIサーバが異常ステータス、かつデータ変換後データが未設定なら、無理矢理設定
                byte[] exStatus = new byte[2];
                // Two bytes of the status, high byte first. For example, 503 = 0x01F7 gives {0x01,
                // 0xF7}. Bits above 16 are dropped.
                exStatus[0] = (byte)((params[5] >> 8) & 0xFF);
                exStatus[1] = (byte)((params[5] >> 0) & 0xFF);
                data.setFirstPart(exStatus);
            }
        }
        data.setContentLength(params[4]);
        data.setStatusCode(params[5]);
        return params[3];
    }

    /**
     * 送信データの変換（気象地点一覧）
     *
     * @param payload   変換元データ
     * @param data      変換先データ
     * @param status    置き換え値
     * @return 変換結果（-1:変換ライブラリロード失敗、それ以外はネイティブライブラリの結果）
     */
    public int convertRtcWeatherPointListData(byte[] payload, RtcData data, int status) {
        if (!isLibraryLoaded()) {
            return -1;
        }
        int[] params = new int[6];
        params[0] = status;
        params[1] = 0;
        params[2] = 0;
        byte[] converted = ConvertToRtcWeatherPointListData(payload, payload.length, params);
        data.setFirstPart(converted);
        // KDIエラー
        if (params[5] != HttpURLConnection.HTTP_OK) {
            if ((converted == null) || (converted.length <= 0)) {
                // KDIサーバが異常ステータス、かつデータ変換後データが未設定なら、無理矢理設定
                byte[] exStatus = new byte[2];
                exStatus[0] = (byte)((params[5] >> 8) & 0xFF);
                exStatus[1] = (byte)((params[5] >> 0) & 0xFF);
                data.setFirstPart(exStatus);
            }
        }
        data.setContentLength(params[4]);
        data.setStatusCode(params[5]);
        return params[3];
    }

    /**
     * 送信データの変換（気象地域情報）
     *
     * @param payload   変換元データ
     * @param data      変換先データ
     * @param status    置き換え値
     * @return 変換結果（-1:変換ライブラリロード失敗、それ以外はネイティブライブラリの結果）
     */
    public int convertRtcWeatherAreaInfoData(byte[] payload, RtcData data, int status) {
        if (!isLibraryLoaded()) {
            return -1;
        }
        int[] params = new int[6];
        params[0] = status;
        params[1] = 0;
        params[2] = 0;
        byte[] converted = ConvertToRtcWeatherAreaInfoData(payload, payload.length, params);
        data.setFirstPart(converted);
        // KDIエラー
        if (params[5] != HttpURLConnection.HTTP_OK) {
            if ((converted == null) || (converted.length <= 0)) {
                // KDIサーバが異常ステータス、かつデータ変換後データが未設定なら、無理矢理設定
                byte[] exStatus = new byte[2];
                exStatus[0] = (byte)((params[5] >> 8) & 0xFF);
                exStatus[1] = (byte)((params[5] >> 0) & 0xFF);
                data.setFirstPart(exStatus);
            }
        }
        data.setContentLength(params[4]);
        data.setStatusCode(params[5]);
        return params[3];
    }

    /**
     * 送信データの変換（気象情報）
     *
     * @param payload   変換元データ
     * @param data      変換先データ
     * @param status    置き換え値
     * @param tvinfo    置き換え値（2番目のパラメータ）
     * @param weekinfo  置き換え値（3番目のパラメータ）
     * @return 変換結果（-1:変換ライブラリロード失敗、それ以外はネイティブライブラリの結果）
     */
    public int convertRtcWeatherInfoData(byte[] payload, RtcData data, int status, int tvinfo, int weekinfo) {
        if (!isLibraryLoaded()) {
            return -1;
        }
        int[] params = new int[6];
        params[0] = status;
        // Unlike the other conversions, slots [1] and [2] carry caller values instead of 0.
        params[1] = tvinfo;
        params[2] = weekinfo;
        byte[] converted = ConvertToRtcWeatherInfoData(payload, payload.length, params);
        data.setFirstPart(converted);
        // KDIエラー
        if (params[5] != HttpURLConnection.HTTP_OK) {
            if ((converted == null) || (converted.length <= 0)) {
                // KDIサーバが異常ステータス、かつデータ変換後データが未設定なら、無理矢理設定
                byte[] exStatus = new byte[2];
                exStatus[0] = (byte)((params[5] >> 8) & 0xFF);
                exStatus[1] = (byte)((params[5] >> 0) & 0xFF);
                data.setFirstPart(exStatus);
            }
        }
        data.setContentLength(params[4]);
        data.setStatusCode(params[5]);
        return params[3];
    }

    /**
     * ネイティブライブラリメソッド Beacon パケットのデータ変換
     *
     * @param payload   変換対象（Beacon パケット）
     * @param length    変換対象データ長
     * @param extra     付加データ
     * @param params    変換結果のパラメータ
     * @return      変換後データ
     */
    private native byte[] ConvertToBeaconData(byte[] payload, int length, byte[] extra, int[] params);

    /**
     * ネイティブライブラリメソッド 送信データの変換（スポット検索）
     *
     * @param payload  変換元データ
     * @param length   変換元データ長
     * @param params   変換外のパラメータ
     * @param eco      エコフラグ
     * @return     変換後データ
     */
    private native byte[] ConvertToRtcSpotSearchData(byte[] payload, int length, int[] params, int eco);

    /**
     * ネイティブライブラリメソッド 送信データの変換（テレビスポット詳細検索）
     *
     * @param payload  変換元データ
     * @param length   変換元データ長
     * @param params   変換外のパラメータ
     * @return     変換後データ
     */
    private native byte[] ConvertToRtcTvSpotDetailSearchData(byte[] payload, int length, int[] params);

    /**
     * ネイティブライブラリメソッド 送信データの変換（テレビスポット検索）
     *
     * @param payload  変換元データ
     * @param length   変換元データ長
     * @param params   変換外のパラメータ
     * @return     変換後データ
     */
    private native byte[] ConvertToRtcTvSpotSearchData(byte[] payload, int length, int[] params);

    /**
     * ネイティブライブラリメソッド 送信データの変換（スポット詳細検索）
     *
     * @param payload  変換元データ
     * @param length   変換元データ長
     * @param params   変換外のパラメータ
     * @return     変換後データ
     */
    private native byte[] ConvertToRtcSpotDetailSearchData(byte[] payload, int length, int[] params);

    /**
     * ネイティブライブラリメソッド 送信データの変換 （気象警報）
     *
     * @param payload  変換元データ
     * @param length   変換元データ長
     * @param params   変換外のパラメータ
     * @return     変換後データ
     */
    private native byte[] ConvertToRtcWeatherAlertData(byte[] payload, int length, int[] params);

    /**
     * ネイティブライブラリメソッド 送信データの変換 （気象地点一覧）
     *
     * @param payload  変換元データ
     * @param length   変換元データ長
     * @param params   変換外のパラメータ
     * @return     変換後データ
     */
    private native byte[] ConvertToRtcWeatherPointListData(byte[] payload, int length, int[] params);

    /**
     * ネイティブライブラリメソッド 送信データの変換 （気象地域情報）
     *
     * @param payload  変換元データ
     * @param length   変換元データ長
     * @param params   変換外のパラメータ
     * @return     変換後データ
     */
    private native byte[] ConvertToRtcWeatherAreaInfoData(byte[] payload, int length, int[] params);

    /**
     * ネイティブライブラリメソッド 送信データの変換 （気象情報）
     *
     * @param payload  変換元データ
     * @param length   変換元データ長
     * @param params   変換外のパラメータ
     * @return     変換後データ
     */
    private native byte[] ConvertToRtcWeatherInfoData(byte[] payload, int length, int[] params);

    /**
     * Beacon パケットのデータ変換結果データクラス
     */
    public static class BeaconData {
        /**
         * Only payload and version are kept. setOffset, setExtra and setLength discard their
         * values.
         */
        private byte[]    payload;
        private int       version;

        /**
         * Beacon パケットの変換後データ取得
         *
         * @return Beacon パケットの変換後データ
         */
        public byte[] getPayload() {
            return payload;
        }

        /**
         * バージョン情報取得
         *
         * @return バージョン情報
         */
        public int getVersion() {
            return version;
        }

        /**
         * オフセット設定（保持しない）
         *
         * @param offset     offset
         */
        public void setOffset(int offset) {

        }

        /**
         * Beacon パケットの変換後データ設定
         *
         * @param payload     payload
         */
        public void setPayload(byte[] payload) {
            this.payload = payload;
        }

        /**
         * バージョン情報設定
         *
         * @param version     version
         */
        public void setVersion(int version) {
            this.version = version;
        }

        /**
         * 付加データ設定（保持しない）
         *
         * @param extra     extra
         */
        public void setExtra(byte[] extra) {

        }

        /**
         * 付加データ長設定（保持しない）
         *
         * @param length     length
         */
        public void setLength(int length) {

        }
    }

    /**
     * 変換結果データクラス
     */
    public static class RtcData {
        /**
         * Only the two data parts are kept. Content length, second-part length and status code are
         * discarded by their setters.
         */
        private byte[]  firstPart;
        private byte[]  secondPart;

        /**
         * 変換後データ（先頭部）取得
         *
         * @return 変換後データ（先頭部）
         */
        public byte[] getFirstPart() {
            return firstPart;
        }

        /**
         * 変換後データ（後続部）取得
         *
         * @return 変換後データ（後続部）
         */
        public byte[] getSecondPart() {
            return secondPart;
        }

        /**
         * 変換後データ（先頭部）設定
         *
         * @param firstPart     firstPart
         */
        public void setFirstPart(byte[] firstPart) {
            this.firstPart = firstPart;
        }

        /**
         * 変換後データのコンテンツ長設定（保持しない）
         *
         * @param contentLength     contentLength
         */
        public void setContentLength(int contentLength) {

        }

        /**
         * 変換後データ（後続部）設定
         *
         * @param secondPart     secondPart
         */
        public void setSecondPart(byte[] secondPart) {
            this.secondPart = secondPart;
        }

        /**
         * 変換後データ（後続部）のレングス設定（保持しない）
         *
         * @param secondPartLength     secondPartLength
         */
        public void setSecondPartLength(int secondPartLength) {

        }

        /**
         * HTTPステータス設定（保持しない）
         *
         * @param statusCode     statusCode
         */
        public void setStatusCode(int statusCode) {

        }
    }
}
