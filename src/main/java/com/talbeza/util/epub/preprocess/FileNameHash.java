package com.talbeza.util.epub.preprocess;

import java.util.Arrays;

class FileNameHash {
    private static final long HASH64_FUNC_PRIME = 1099511628211L;
    private static final long HASH64_FUNC_INITIAL_SEED = 0xCBF29CE484222325L;
    private final int[] mMask;
    private final int mMaskLen;

    FileNameHash(String secret1, String secret2, String secret3) {
        int keySize = Math.max(Math.max(secret1.length(), secret2.length()), secret3.length());
        mMaskLen = ((keySize + 1) >> 1);
        mMask = new int[mMaskLen];
        Arrays.fill(mMask, 0);
        composeMask(secret1);
        composeMask(secret2);
        composeMask(secret3);
    }

    private void composeMask(String secret) {
        int idx = 0;
        for (int i = 0; i < secret.length(); ++i) {
            int secretInt;
            try {
                secretInt = Integer.parseInt(secret.substring(i, i + 1), 16);
            } catch (NumberFormatException e) {
                secretInt = 0;
            }

            if ((i % 2) == 0) {
                mMask[idx] = (mMask[idx] ^ (secretInt << 4));
            } else {
                mMask[idx] = (mMask[idx] ^ secretInt);
                ++idx;
            }
        }
    }

    /*
     *  10進数（数値型が保存可能な範囲）、もしくは、"0"に数値以外の文字列を連結したものを受け付ける
     */
    private String getReversiblePart(String fileName) {
        try {
            int tmpInt = Integer.parseInt(fileName);
            if (tmpInt >= 0 && tmpInt < 0x1000000000000000L) {
                String sizeHash = Integer.toHexString(tmpInt);
                return Integer.toHexString(sizeHash.length()) + sizeHash;
            }
        } catch (NumberFormatException e) {
        }
        return '0' + fileName;
    }

    /**
     * @param dir Directory name
     * @param fileName File name
     * @return 16桁の16進数ハッシュ
     */
    private String getHashPart(String dir, String fileName) {
        // hypotheticalFileName(仮ファイル名)の生成
        String path = dir + "/" + fileName;
        String hypotheticalFileName = fileName + ";" + path + ";" + path;
        // 128文字に達するまで繰り返す
        while (hypotheticalFileName.length() < 128) {
            hypotheticalFileName += ";" + path;
        }

        // 各文字の上位・下位8bitをそれぞれMaskとXORする
        int urlSize = hypotheticalFileName.length();
        int[] maskedChars = new int[urlSize * 2];
        int keyPos = 0;
        for (int i = 0; i < urlSize; ++i) {
            int codePoint = hypotheticalFileName.codePointAt(i);
            maskedChars[i * 2] = (codePoint >>> 8) ^ mMask[keyPos++];
            if (keyPos >= mMaskLen) {
                keyPos = 0;
            }
            maskedChars[i * 2 + 1] = (codePoint & 0xff) ^ mMask[keyPos++];
            if (keyPos >= mMaskLen) {
                keyPos = 0;
            }
        }

        // FNV-1aでhashLを撹拌する
        long hashL = HASH64_FUNC_INITIAL_SEED;
        for (int step = 0; step < maskedChars.length; ++step) {
            hashL ^= maskedChars[step];
            hashL *= HASH64_FUNC_PRIME;
        }

        // Mask も撹拌に取り込む
        long maskL = 0;
        keyPos = 0;
        for (int i = 0; i < 8; ++i) {
            maskL = (maskL << 8) | mMask[keyPos++];
            if (keyPos >= mMaskLen) {
                keyPos = 0;
            }
        }
        hashL = hashL ^ maskL;

        // 64bit値を16桁の16進数に変換
        String hashS = "";
        for (int i = 0; i < 16; ++i) {
            hashS = Long.toHexString(hashL & 0x0F) + hashS;
            hashL = hashL >>> 4;
        }
        return hashS;
    }

    /**
     * @param dir       Directory name
     * @param fileName  File name
     * @return Hashed file name
     */
    String getHashedFileName(String dir, String fileName) {
        String reversiblePart = getReversiblePart(fileName);
        String hashPart = getHashPart(dir, fileName);
        return reversiblePart + hashPart;
    }
}
