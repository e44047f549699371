/*
 * Converts unsigned 8, 16 and 32 bit values to and from little-endian bytes, least significant
 * byte first. Each conversion comes in two forms, one working on a whole array from index 0 and
 * one taking an offset. The offset forms log through Misc.d when the offset is out of range, and
 * then leave the array untouched or return 0. Every form that takes an array does nothing or
 * returns 0 when the array is null.
 */
package com.elsaDex.hbms.protocol.utils;

import com.elsaDex.utils.Misc;

public class LittleEndianUtils {
    private static final String TAG = "LittleEndianUtils";

    public static byte[] uintToBytes(long n) {
        int mask = 0xFF;

        // Example: n = 0x12345678 gives {0x78, 0x56, 0x34, 0x12}; bits above the lowest 32 are
        // dropped.
        byte b[] = { (byte) (n & mask), (byte) (n >> 8 & mask),
                (byte) (n >> 16 & mask), (byte) (n >> 24 & mask) };
        return b;
    }

    public static void uintToBytes(long n, byte[] array, int offset) {
        if (array != null) {
            // Four bytes are written from offset on, so the array needs at least offset + 4
            // elements.
            if (offset < 0 || offset > array.length){
                Misc.d(TAG, "Parameter offset is illegal");
            }
            else{
                int mask = 0xFF;
                array[offset] = (byte) (n & mask);
                array[offset+1] = (byte) (n >> 8 & mask);
                array[offset+2] = (byte) (n >> 16 & mask);
                array[offset+3] = (byte) (n >> 24 & mask);
            }
        }
    }

    public static long bytesToUint(byte[] array) {
        long ret = 0;
        if (array != null) {
            // Each byte is sign-extended when cast to long, which is why the masks are needed:
            // byte 0xFF becomes -1L, and 0xFFL & -1L gives 255. The array {0x78, 0x56, 0x34, 0x12}
            // reads back as 0x12345678, and the result always lies in 0 to 4294967295.
            ret = 0xFFL & (long)array[0];
            ret |= ((long)array[1] << 8) & 0xFFFF;
            ret |= ((long)array[2] << 16) & 0xFFFFFF;
            ret |= ((long)array[3] << 24) & 0xFFFFFFFFL;
        }
        return ret;
    }

    public static long bytesToUint(byte[] array,int offset) {
        long ret = 0;
        if (array != null){
            if (offset < 0 || offset >= array.length){
                Misc.d(TAG, "Parameter offset is illegal");
            }
            else{
                ret = 0xFFL & (long)array[offset];
                ret |= ((long)array[offset+1] << 8) & 0xFFFF;
                ret |= ((long)array[offset+2] << 16) & 0xFFFFFF;
                ret |= ((long)array[offset+3] << 24) & 0xFFFFFFFFL;
            }

        }
        return ret;
    }

    public static byte[] ushortToBytes(int n) {
        byte b[] = { (byte) (n & 0xFF), (byte) (n >> 8 & 0xFF) };
        System.out.println(n);
        return b;
    }

    public static void ushortToBytes(int n, byte[] array, int offset) {
        if (array != null) {
            if (offset < 0 || offset >= array.length){
                Misc.d(TAG, "Parameter offset is illegal");
            }
            else{
                array[offset + 0] = (byte) (n & 0xFF);
                array[offset + 1] = (byte) (n >> 8 & 0xFF);
            }
        }
    }

    public static int bytesToUshort(byte[] b) {
        int ret = 0;
        if (b != null) {
            ret = b[0] & 0xFF;
            // Example: {0x34, 0x12} gives 0x1234, that is 4660. Masking each byte with 0xFF keeps
            // the result in 0 to 65535.
            ret |= (b[1] & 0xFF) << 8;
        }
        return ret;
    }

    public static int bytesToUshort(byte[] b,int offset) {
        int ret = 0;
        if (b != null) {
            if (offset < 0 || offset >= b.length){
                Misc.d(TAG,"Parameter offset is illegal");
            }
            else{
                ret = b[offset+0] & 0xFF;
                ret |= (b[offset+1] & 0xFF) << 8;
            }
        }
        return ret;
    }

    public static byte[] ubyteToBytes(int n) {
        // Keeps the low 8 bits, so 300 becomes 44.
        byte b[] = { (byte) (n & 0xFF)};
        return b;
    }

    public static void ubyteToBytes(int n,byte[] array,int offset) {
        if (array != null){
            if (offset < 0 || offset >=array.length){
                Misc.d(TAG,"Parameter offset is illegal");
            }
            else{
                array[offset+0] = (byte)(n&0xff);
            }
        }
    }

    public static int bytesToUbyte(byte[] array){
        int ret = 0;
        if (array != null){
            // Masking turns the signed byte into a value from 0 to 255, so byte -1 reads as 255.
            ret = 0xFF & array[0];
        }
        return ret;
    }

    public static int bytesToUbyte(byte[] array,int offset){
        int ret = 0;
        if (array != null){
            if (offset < 0 || offset >= array.length){
                Misc.d(TAG,"Parameter offset is illegal");
            }
            else{
                ret = 0xFF & array[offset];
            }
        }
        return ret;
    }

    public static void main(String[] args){
        // The loop prints the two bytes of 255 as signed values, -1 and then 0.
        byte[] a = LittleEndianUtils.ushortToBytes(255);
        for (byte b: a){
            System.out.println(b);
        }


    }
}
