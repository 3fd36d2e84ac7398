package com.talbeza.util.epub.preprocess;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import net.arnx.jsonic.JSON;
import net.arnx.jsonic.JSONException;

class DecryptPackJson {
    /** キーの長さ(byte) */
    private static final int KEY_LENGTH = 32; // 256bit
    private static final int RC4_KEY_LENGTH = 256;
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private static final char BASE64_PADDING = '=';

    private final Map<Integer, Integer> mBase64DecodeTable0 = new HashMap<>();
    private final Map<Integer, Integer> mBase64DecodeTableL2 = new HashMap<>();
    private final Map<Integer, Integer> mBase64DecodeTableL4 = new HashMap<>();
    private final Map<Integer, Integer> mBase64DecodeTableL6 = new HashMap<>();
    private final Map<Integer, Integer> mBase64DecodeTableR2 = new HashMap<>();
    private final Map<Integer, Integer> mBase64DecodeTableR4 = new HashMap<>();

    DecryptPackJson() {
        // Base64のデコードテーブル作成
        for (int i = 0; i < CHARS.length(); ++i) {
            char ch = CHARS.charAt(i);
            mBase64DecodeTable0.put((int) ch, (i));
            mBase64DecodeTableL2.put((int) ch, (i << 2));
            mBase64DecodeTableL4.put((int) ch, (i << 4) & 0xFF);
            mBase64DecodeTableL6.put((int) ch, (i << 6) & 0xFF);
            mBase64DecodeTableR2.put((int) ch, (i >> 2));
            mBase64DecodeTableR4.put((int) ch, (i >> 4));
        }
        mBase64DecodeTable0.put((int) BASE64_PADDING, -1);
        mBase64DecodeTableL2.put((int) BASE64_PADDING, -1);
        mBase64DecodeTableL4.put((int) BASE64_PADDING, -1);
        mBase64DecodeTableL6.put((int) BASE64_PADDING, -1);
        mBase64DecodeTableR2.put((int) BASE64_PADDING, -1);
        mBase64DecodeTableR4.put((int) BASE64_PADDING, -1);
    }

    /**
     * コンテンツのJSON文字列を復号する
     * @param encryptedJsonBase64 暗号化されたJSONのBase64文字列
     * @param privateKey 秘密鍵
     * @return 復号したJSONデータ
     */
    @SuppressWarnings("unchecked")
    Map<String, Object> decryptPackJson(String encryptedJsonBase64, String privateKey) {
        if (encryptedJsonBase64 == null)
            return null;

        // 文字列をBase64デコード
        byte [] fileBinary = decodeBase64String(encryptedJsonBase64);

        // 復号及び文字列の抽出
        int headerSize = KEY_LENGTH * 3;

        if (fileBinary == null || fileBinary.length <= headerSize)
            return null;

        byte [] keyA = new byte[KEY_LENGTH];
        byte [] keyB = new byte[KEY_LENGTH];
        byte [] keyC = new byte[KEY_LENGTH];
        byte [] data = new byte[fileBinary.length - headerSize];

        System.arraycopy(fileBinary, 0, keyA, 0, KEY_LENGTH);
        System.arraycopy(fileBinary, KEY_LENGTH, keyB, 0, KEY_LENGTH);
        System.arraycopy(fileBinary, KEY_LENGTH * 2, keyC, 0, KEY_LENGTH);
        System.arraycopy(fileBinary, headerSize, data, 0, data.length);

        try {
            swapAndRotateBitsOnData(data, keyA, keyB, keyC);
            xorData(data, keyB, keyC, privateKey.getBytes("UTF-8"));
            rc4OddDataReversely(data, keyA, keyB, privateKey.getBytes("UTF-8"));
            rc4EvenDataReversely(data, keyA, keyC, privateKey.getBytes("UTF-8"));
            swapBytesBetweenDataAndKeys(data, keyA, keyB, keyC);
            decryptKeysByRC4(keyA, keyB, keyC, privateKey.getBytes("UTF-8"));
            swapAndRotateBitsOnKeys(keyA, keyB, keyC);
            decryptDataByRC4(data, keyB, keyC, privateKey.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        String ct = covertByteArrayToHexString(keyA);
        String st = covertByteArrayToHexString(keyB);
        String et = covertByteArrayToHexString(keyC);

        // JSONの中身のデータを保持するmap
        Map<String, Object> jsonData = null;
        Reader reader = null;
        try {
            reader = new InputStreamReader(new ByteArrayInputStream(data));
            jsonData = JSON.decode(reader);
        } catch (JSONException e) {
        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
                reader = null;
            }
        }

        if (jsonData == null)
            return null;

        jsonData.put("ct", ct);
        jsonData.put("st", st);
        jsonData.put("et", et);

        return jsonData;
    }

    /**
     * 特定長毎にデータとキーを入れ替えてビットシャッフルする
     * @param data 対象データ
     * @param keyA キーA
     * @param keyB キーB
     * @param keyC キーC
     */
    private void swapAndRotateBitsOnData(byte[] data, byte[] keyA, byte[] keyB, byte[] keyC) {
        byte [] dataAfter = new byte[data.length];
        for (int startIndex = 0; startIndex < data.length; startIndex += KEY_LENGTH) {
            int endIndex = Math.min(startIndex + KEY_LENGTH, data.length);
            byte [] targetData = new byte[endIndex - startIndex];
            System.arraycopy(data, startIndex, targetData, 0, endIndex - startIndex);
            byte [] swappedRotatedData = swapAndRotateByteArray(targetData, keyA, keyB, keyC);
            System.arraycopy(swappedRotatedData, 0, dataAfter, startIndex, swappedRotatedData.length);
        }
        System.arraycopy(dataAfter, 0, data, 0, dataAfter.length);
    }

    /**
     * キー自身にもビットシャッフルしておく
     * C->B->Aの順にshuffleする
     * @param keyA キーA
     * @param keyB キーB
     * @param keyC キーC
     */
    private void swapAndRotateBitsOnKeys(byte[] keyA, byte[] keyB, byte[] keyC) {
        byte[] swappedRotatedKeyC = swapAndRotateByteArray(keyC, keyA, keyB, null);
        System.arraycopy(swappedRotatedKeyC, 0, keyC, 0, swappedRotatedKeyC.length);

        byte[] swappedRotatedKeyB = swapAndRotateByteArray(keyB, keyA, keyC, null);
        System.arraycopy(swappedRotatedKeyB, 0, keyB, 0, swappedRotatedKeyB.length);

        byte[] swappedRotatedKeyA = swapAndRotateByteArray(keyA, keyB, keyC, null);
        System.arraycopy(swappedRotatedKeyA, 0, keyA, 0, swappedRotatedKeyA.length);
    }

    /**
     * キーから生成したRC4の状態配列とデータをXORする
     * @param data 対象データ
     * @param keyB キーB
     * @param keyC キーC
     * @param privateKey 秘密鍵
     */
    private void xorData(byte[] data, byte[] keyB, byte[] keyC, byte[] privateKey) {
        // 特定の順序になっているキー(bキー, アプリ起動時に渡されるキー, cキーの順)
        byte [] keyStream = generateRC4KeyData(ByteBuffer.allocate(keyB.length + privateKey.length + keyC.length).put(keyB).put(privateKey).put(keyC).array());

        int keyStreamOffset = 0;
        for (int i = 0; i < data.length; i++) {
            int xorResult = converByteToUnsignedInt(data[i]) ^ converByteToUnsignedInt(keyStream[keyStreamOffset++]);
            data[i] = (byte) xorResult;
            keyStreamOffset %= 256;
        }
    }

    /*
    *  データを、奇数索引の値を末尾からRC4でdecryptする
    */
    private void rc4OddDataReversely(byte[] data, byte[] keyA, byte[] keyB, byte[] privateKey) {
        // 特定の順序になっているキー(アプリ起動時に渡されるキー, a, bの順)
        byte [] keyStream = generateRC4KeyData(ByteBuffer.allocate(privateKey.length + keyA.length + keyB.length).put(privateKey).put(keyA).put(keyB).array());

        int offeset1 = 0;
        int offeset2 = 0;
        for (int i = (data.length | 1) - 2; i > 0; i -= 2) {
            offeset1 = (offeset1 + 1) & 0xFF;
            offeset2 = (offeset2 + converByteToUnsignedInt(keyStream[offeset1])) & 0xFF;

            byte temp = keyStream[offeset1];
            keyStream[offeset1] = keyStream[offeset2];
            keyStream[offeset2] = temp;

            data[i] = (byte) (converByteToUnsignedInt(data[i]) ^ converByteToUnsignedInt(keyStream[(converByteToUnsignedInt(keyStream[offeset1]) + converByteToUnsignedInt(keyStream[offeset2])) & 0xFF]));
        }
    }

    /**
    *  データを、偶数索引の値を末尾からRC4でdecryptする
    */
    private void rc4EvenDataReversely(byte[] data, byte[] keyA, byte[] keyC, byte[] privateKey) {
        // 特定の順序になっているキー(cキー, アプリ起動時に渡されるキー, aキーの順)
        byte [] keyStream = generateRC4KeyData(ByteBuffer.allocate(keyC.length + privateKey.length + keyA.length).put(keyC).put(privateKey).put(keyA).array());

        int offeset1 = 0;
        int offeset2 = 0;
        for (int i = (data.length - 1) & ~1; i >= 0; i -= 2) {
            offeset1 = (offeset1 + 1) & 0xFF;
            offeset2 = (offeset2 + converByteToUnsignedInt(keyStream[offeset1])) & 0xFF;

            byte temp = keyStream[offeset1];
            keyStream[offeset1] = keyStream[offeset2];
            keyStream[offeset2] = temp;

            data[i] = (byte) (converByteToUnsignedInt(data[i]) ^ converByteToUnsignedInt(keyStream[(converByteToUnsignedInt(keyStream[offeset1]) + converByteToUnsignedInt(keyStream[offeset2])) & 0xFF]));
        }
    }

    /*
     * 3つの固有のキーを、アプリ起動時に渡されるキーバイナリを使って復号する
     * Note: C -> B -> A の順番でdecryptする
     */
    private void decryptKeysByRC4(byte[] keyA, byte[] keyB, byte[] keyC, byte[] privateKey) {
        ByteBuffer buffer = ByteBuffer.allocate(KEY_LENGTH * 2 + privateKey.length);
        decryptKeyByRC4(keyC, buffer.put(keyB).put(keyA).put(privateKey).array());
        buffer.clear();
        decryptKeyByRC4(keyB, buffer.put(keyA).put(privateKey).put(keyC).array());
        buffer.clear();
        decryptKeyByRC4(keyA, buffer.put(privateKey).put(keyC).put(keyB).array());
    }

    /*
     * キーバイナリを渡されるキーとそれ以外のキーバイナリを使って復号する
     */
    private void decryptKeyByRC4(byte[] keyDataToDecrypt, byte[] key) {
        byte [] decryptedKey = decryptRC4(keyDataToDecrypt, key);
        System.arraycopy(decryptedKey, 0, keyDataToDecrypt, 0, decryptedKey.length);
    }

    /*
     * 本体data部分のdecrypt, RC4キーはc->b->渡されるキーバイナリ
     */
    private void decryptDataByRC4(byte[] data, byte[] keyB, byte[] keyC, byte[] privateKey) {
        byte [] decryptedData = decryptRC4(data, ByteBuffer.allocate(keyC.length + keyB.length + privateKey.length).put(keyC).put(keyB).put(privateKey).array());
        System.arraycopy(decryptedData, 0, data, 0, decryptedData.length);
    }

    /**
     * RC4で対象データを復号する
     * @param data 対象データ
     * @param key キーデータ
     * @return data 復号後のデータ
     */
    private byte[] decryptRC4(byte[] data, byte [] key) {
        byte [] keyStream = generateRC4KeyData(key);
        byte [] outputData = new byte[data.length];

        int i = 0;
        int j = 0;
        for (int k = 0; k < data.length; k++) {
            i = (i + 1) % RC4_KEY_LENGTH;
            j = (j + converByteToUnsignedInt(keyStream[i])) % RC4_KEY_LENGTH;

            byte temp = keyStream[i];
            keyStream[i] = keyStream[j];
            keyStream[j] = temp;

            int t = (converByteToUnsignedInt(keyStream[i]) + converByteToUnsignedInt(keyStream[j])) % RC4_KEY_LENGTH;
            byte keyByte = keyStream[t];

            int result = converByteToUnsignedInt(data[k]) ^ converByteToUnsignedInt(keyByte);
            outputData[k] = (byte)result;
        }

        return outputData;
    }

    /**
     * Generate RC4 key data
     * @param key RC4キー(指定した順で結合してあるキーのデータ)
     * @return RC4キー
     */
    private byte[] generateRC4KeyData(byte[] key) {
        byte [] s = new byte[RC4_KEY_LENGTH];
        byte [] k = new byte[RC4_KEY_LENGTH];
        for (int i = 0; i < RC4_KEY_LENGTH; i ++) {
            s[i] = (byte)i;
        }

        for (int i = 0; i < RC4_KEY_LENGTH; i ++) {
            k[i] = key[i % key.length];
        }

        int j = 0;
        for (int i = 0; i < RC4_KEY_LENGTH; i ++) {
            j = (j + converByteToUnsignedInt(s[i]) + converByteToUnsignedInt(k[i])) % RC4_KEY_LENGTH;
            byte b = s[i];
            s[i] = s[j];
            s[j] = b;
        }
        return s;
    }

    private void swapBytesBetweenDataAndKeys(byte[] data, byte[] keyA, byte[] keyB, byte[] keyC) {
        int len = Math.min(Math.min(Math.min(data.length, keyA.length), keyB.length), keyC.length);
        for (int i = 0; i < len; i++) {
            int bits = converByteToUnsignedInt(data[i]) ^ converByteToUnsignedInt(keyA[i]) ^ converByteToUnsignedInt(keyB[i]) ^ converByteToUnsignedInt(keyC[i]);

            byte w;
            switch (bits & 0x0C) {
                case 0x00: w = keyA[i]; break;
                case 0x04: w = keyB[i]; break;
                case 0x08: w = keyC[i]; break;
                default:   w = data[i]; break;
            }
            byte x;
            switch (bits & 0x03) {
                case 0x00: x = keyA[i]; keyA[i] = w; break;
                case 0x01: x = keyB[i]; keyB[i] = w; break;
                case 0x02: x = keyC[i]; keyC[i] = w; break;
                default:   x = data[i]; data[i] = w; break;
            }
            switch (bits & 0x0C) {
                case 0x00: keyA[i] = x; break;
                case 0x04: keyB[i] = x; break;
                case 0x08: keyC[i] = x; break;
                default:   data[i] = x; break;
            }
            byte y;
            switch (bits & 0xC0) {
                case 0x00: y = keyA[i]; break;
                case 0x40: y = keyB[i]; break;
                case 0x80: y = keyC[i]; break;
                default:   y = data[i]; break;
            }
            byte z;
            switch (bits & 0x30) {
                case 0x00: z = keyA[i]; keyA[i] = y; break;
                case 0x10: z = keyB[i]; keyB[i] = y; break;
                case 0x20: z = keyC[i]; keyC[i] = y; break;
                default:   z = data[i]; data[i] = y; break;
            }
            switch (bits & 0xC0) {
                case 0x00: keyA[i] = z; break;
                case 0x40: keyB[i] = z; break;
                case 0x80: keyC[i] = z; break;
                default:   data[i] = z; break;
            }
        }
    }

    /*
    * 文字列をBASE64 Decodeする
    */
    private byte[] decodeBase64String(String encodedBase64String) {
        if (encodedBase64String.length() < 4 || (encodedBase64String.length() % 4 != 0)) {
            return null;
        }

        int arrayLen = encodedBase64String.length() * 3 / 4;
        // Paddingがある場合の対応
        if (encodedBase64String.charAt(encodedBase64String.length() - 2) == BASE64_PADDING) {
            arrayLen -= 2;
        } else if (encodedBase64String.charAt(encodedBase64String.length() - 1) == BASE64_PADDING) {
            --arrayLen;
        }

        int idx = 0;
        int decodedByteIdx = 0;
        byte[] decodedByte = new byte[arrayLen];
        while (idx < encodedBase64String.length() - 4) {
            int codepoint1 = encodedBase64String.charAt(idx);
            int codepoint2 = encodedBase64String.charAt(idx + 1);
            int codepoint3 = encodedBase64String.charAt(idx + 2);
            int codepoint4 = encodedBase64String.charAt(idx + 3);

            decodedByte[decodedByteIdx++] = (byte) (mBase64DecodeTableL2.get(codepoint1) | mBase64DecodeTableR4.get(codepoint2));
            decodedByte[decodedByteIdx++] = (byte) (mBase64DecodeTableL4.get(codepoint2) | mBase64DecodeTableR2.get(codepoint3));
            decodedByte[decodedByteIdx++] = (byte) (mBase64DecodeTableL6.get(codepoint3) | mBase64DecodeTable0.get(codepoint4));

            idx += 4;
        }

        // decode last index
        int codepoint1 = encodedBase64String.charAt(idx++);
        int codepoint2 = encodedBase64String.charAt(idx++);
        int codepoint3 = encodedBase64String.charAt(idx++);
        int codepoint4 = encodedBase64String.charAt(idx++);
        decodedByte[decodedByteIdx++] = (byte) (mBase64DecodeTableL2.get(codepoint1) | mBase64DecodeTableR4.get(codepoint2));
        if (codepoint3 != BASE64_PADDING) {
            decodedByte[decodedByteIdx++] = (byte) (mBase64DecodeTableL4.get(codepoint2) | mBase64DecodeTableR2.get(codepoint3));
            if (codepoint4 != BASE64_PADDING) {
                decodedByte[decodedByteIdx++] = (byte) (mBase64DecodeTableL6.get(codepoint3) | mBase64DecodeTable0.get(codepoint4));
            }
        }

        return decodedByte;
    }

    /**
     * @param sourceData 対象データ
     * @param shuffleKey1 シャッフル用キー1
     * @param shuffleKey2 シャッフル用キー2
     * @param shuffleKey3 シャッフル用キー3
     * @return シャッフル後のデータ
     * Note:キーとデータから求めた値に応じてビットとバイトを入れ替え、ローテートする.<br>
     */
    private byte [] swapAndRotateByteArray(byte[] sourceData, byte[] shuffleKey1, byte[] shuffleKey2, byte[] shuffleKey3) {
        int byteShuffleFactor = 0;
        int bitShuffleFactor = 0;
        int length = sourceData.length;
        byte [] b = new byte[length];
        System.arraycopy(sourceData, 0, b, 0, length);

        if (shuffleKey1 != null) {
            for (byte tmp : shuffleKey1) {
                int t = converByteToUnsignedInt(tmp);
                byteShuffleFactor += t;
                byteShuffleFactor &= 0xFF;
                bitShuffleFactor ^= t;
            }
        }
        if (shuffleKey2 != null) {
            for (byte tmp : shuffleKey2) {
                int t = converByteToUnsignedInt(tmp);
                byteShuffleFactor += t;
                byteShuffleFactor &= 0xFF;
                bitShuffleFactor ^= t;
            }
        }
        if (shuffleKey3 != null) {
            for (byte tmp : shuffleKey3) {
                int t = converByteToUnsignedInt(tmp);
                byteShuffleFactor += t;
                byteShuffleFactor &= 0xFF;
                bitShuffleFactor ^= t;
            }
        }

        boolean swapNibble = (byteShuffleFactor & 2) == 0;
        boolean swapByte = (byteShuffleFactor & 4) == 0;
        boolean swapDWord = (byteShuffleFactor & 8) == 0;
        int sum = byteShuffleFactor;
        int xor = bitShuffleFactor;
        for (int i = 0; i < length; i++) {
            b[i] = swapBit(b[i], swapNibble, swapByte, swapDWord);
            int tmp = converByteToUnsignedInt(b[i]);
            sum += tmp;
            sum &= 0xFF;
            xor ^= tmp;
        }

        // バイト入れ替えの判定
        swapNibble = (sum & 2) == 0;
        swapByte = (sum & 4) == 0;
        swapDWord = (sum & 8) == 0;
        boolean swapQWord = (sum & 0x10) == 0;
        boolean swapOWord = (sum & 0x20) == 0;

        // Swap data
        for (int i = 0; i < length; i++) {
            if ((i & 0x1) == 0x1) {
                if (swapNibble) {
                    swapByte(b, (i & (~0x1)), 1);
                }
            }
            if ((i & 0x3) == 0x3) {
                if (swapByte) {
                    swapByte(b, (i & (~0x3)), 2);
                }
            }
            if ((i & 0x7) == 0x7) {
                if (swapDWord) {
                    swapByte(b, (i & (~0x7)), 4);
                }
            }
            if ((i & 0xF) == 0xF) {
                if (swapQWord) {
                    swapByte(b, (i & (~0xF)), 8);
                }
            }
            if ((i & 0x1F) == 0x1F) {
                if (swapOWord) {
                    swapByte(b, (i & (~0x1F)), 16);
                }
            }
        }

        // Rotate
        int rotateCount = bitShuffleFactor >>> 5;
        int rotateSize = (xor >>> 3) % length;
        byte [] c = new byte[length];
        int target = (length - rotateSize);
        for (int i = 0; i < length; i++) {
            int t = converByteToUnsignedInt(b[target - 1]);
            byte l = (byte) (t << (8 - rotateCount));
            if (target == length) {
                target = 0;
            }
            byte r = (byte) (converByteToUnsignedInt(b[target]) >>> rotateCount);
            c[i] = (byte) (l | r);
            ++target;
        }

        return c;
    }

    private byte swapBit(byte b, boolean nibble, boolean byteB, boolean dWord) {
        int t = converByteToUnsignedInt(b);
        if (nibble) {
            t = (t & 0x55) << 1 | (t >>> 1) & 0x55;
        }
        if (byteB) {
            t = (t & 0x33) << 2 | (t >>> 2) & 0x33;
        }
        if (dWord) {
            t = (t & 0x0F) << 4 | (t >>> 4) & 0x0F;
        }
        return (byte) t;
    }

    private void swapByte(byte[] b, int offset, int size) {
        int r = offset + size;
        for (int i = offset, j = r; i < r; ++i, ++j) {
            byte t = b[i];
            b[i] = b[j];
            b[j] = t;
        }
    }

    private String covertByteArrayToHexString(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            result.append(String.format("%02x", b));
        }
        return result.toString();
    }

    /**
     * byte型の値を0〜255のint値に変換して返す
     * @param b byte値
     * @return 0〜255のint値
     */
    private int converByteToUnsignedInt(byte b) {
        return ((int)b) & 0xFF;
    }
}
