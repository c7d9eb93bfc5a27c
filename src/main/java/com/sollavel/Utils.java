/*
 * Static helpers that read the screen size from an Activity, build fixed-layout byte packets for a
 * firmware update exchange, and convert between bytes and hex text. Each packet method builds a
 * new array from fixed header bytes plus copies of chosen argument bytes. Callers may change the
 * result freely, and every argument array must be at least as long as the highest index read. No
 * state is kept between calls, so the order of packets in an exchange is up to the caller.
 */
package com.sollavel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;

public class Utils {
    public Utils() {
        super();
    }

    public static int getDeviceWidth(Context context) {
        // The cast to Activity means an application or service context throws ClassCastException;
        // the size is read from the default display in pixels.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size.x;
    }

    public static int getDeviceHeight(Context context) {
        // Same lookup as getDeviceWidth, but returns the vertical extent.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size.y;
    }

    public static byte[] Update_Code_Start_Request_Command_3Bytes() {

        // Five bytes: a three-byte header followed by two zero bytes.
        byte[] value = {(byte) 0xfc, (byte) 0x12, (byte) 0xcc, (byte) 0x00, (byte) 0x00};
        return value;
    }

    public static byte[] Update_Code_Start_Response_Command_3Bytes() {

        // Same five-byte shape as the start request, with a different header.
        byte[] value = {(byte) 0xac, (byte) 0xed, (byte) 0xac, (byte) 0x00, (byte) 0x00};
        return value;
    }

    public static byte[] Send_Update_Code_Data_Request_3Bytes(byte CodeLotCounter, byte[] updateCode) {
        // Result is 18 bytes: a lead byte, the counter, then updateCode[0] through updateCode[15].
        // An updateCode shorter than 16 throws ArrayIndexOutOfBoundsException, and anything past
        // index 15 is dropped.
        byte[] value = {(byte) 0xfa, CodeLotCounter,
                updateCode[0],
                updateCode[1],
                updateCode[2],
                updateCode[3],
                updateCode[4],
                updateCode[5],
                updateCode[6],
                updateCode[7],
                updateCode[8],
                updateCode[9],
                updateCode[10],
                updateCode[11],
                updateCode[12],
                updateCode[13],
                updateCode[14],
                updateCode[15]
        };
        return value;
    }

    public static byte[] Send_Update_Code_Data_Response_3Bytes(byte CodeLotCounter, byte[] updateCode) {

        // Same 18-byte layout as the data request; only the lead byte differs.
        byte[] value = {(byte) 0xaa, CodeLotCounter,
                updateCode[0],
                updateCode[1],
                updateCode[2],
                updateCode[3],
                updateCode[4],
                updateCode[5],
                updateCode[6],
                updateCode[7],
                updateCode[8],
                updateCode[9],
                updateCode[10],
                updateCode[11],
                updateCode[12],
                updateCode[13],
                updateCode[14],
                updateCode[15]
        };
        return value;
    }

    public static byte[] Update_Code_End_Request_Command_3Bytes() {
        // Three header bytes with no payload; the 7Bytes variant reuses this header and appends
        // four bytes.
        byte[] value = {(byte) 0xfc, (byte) 0x23, (byte) 0xcc};
        return value;
    }

    public static byte[] Update_Code_End_Response_Command_Success_3Bytes() {
        byte value[] = {(byte) 0xac, (byte) 0xdc, (byte) 0xac};
        return value;
    }

    public static byte[] Update_Code_End_Response_Command_Fail_3Bytes() {
        // The success and fail variants share the first and third bytes and differ only in the
        // middle one.
        byte[] value = {(byte) 0xac, (byte) 0xae, (byte) 0xac};
        return value;
    }

    public static byte[] Update_Code_Start_Request_Command_7Bytes(byte attribute_flag, byte[] code_size, byte firmware_ver) {
        // Seven bytes: three header bytes, the flag, code_size[0] and code_size[1] in that order,
        // then firmware_ver. code_size needs at least two entries, and only the first two are
        // sent.
        byte[] value = {(byte) 0xfc, (byte) 0x12, (byte) 0xcc,
                attribute_flag,
                code_size[0],
                code_size[1],
                firmware_ver};
        return value;
    }

    public static byte[] Update_Code_Start_Response_Command_7Bytes(byte attribute_flag, byte[] code_size, byte firmware_ver) {
        // Mirrors the 7-byte start request field for field, under the response header.
        byte[] value = {(byte) 0xac, (byte) 0xed, (byte) 0xac,
                attribute_flag,
                code_size[0],
                code_size[1],
                firmware_ver};
        return value;
    }

    public static byte[] Send_Update_Code_Data_Request_7Bytes(byte[] CodeLotCounter, byte[] updateCode) {
        // 19 bytes: a lead byte, CodeLotCounter[2], CodeLotCounter[3], then 16 update bytes. The
        // counter array needs at least four entries, and its indices 0 and 1 never reach the
        // packet.
        byte[] value = {(byte) 0xfa,
                CodeLotCounter[2],
                CodeLotCounter[3],
                updateCode[0],
                updateCode[1],
                updateCode[2],
                updateCode[3],
                updateCode[4],
                updateCode[5],
                updateCode[6],
                updateCode[7],
                updateCode[8],
                updateCode[9],
                updateCode[10],
                updateCode[11],
                updateCode[12],
                updateCode[13],
                updateCode[14],
                updateCode[15]
        };
        return value;
    }

    public static byte[] Send_Update_Code_Data_Response_7Bytes(byte[] CodeLotCounter, byte[] updateCode) {
        // Same 19-byte layout as the 7-byte data request, with the response lead byte.
        byte[] value = {(byte) 0xaa,
                CodeLotCounter[2],
                CodeLotCounter[3],
                updateCode[0],
                updateCode[1],
                updateCode[2],
                updateCode[3],
                updateCode[4],
                updateCode[5],
                updateCode[6],
                updateCode[7],
                updateCode[8],
                updateCode[9],
                updateCode[10],
                updateCode[11],
                updateCode[12],
                updateCode[13],
                updateCode[14],
                updateCode[15]
        };
        return value;
    }


    public static byte[] Update_Code_End_Request_Command_7Bytes(byte attribute_flag, byte[] code_size, byte firmware_ver) {
        // Same seven-byte layout as the 7-byte start request; only the middle header byte differs.
        byte[] value = {(byte) 0xfc, (byte) 0x23, (byte) 0xcc,
                attribute_flag,
                code_size[0],
                code_size[1],
                firmware_ver};
        return value;
    }

    public static byte[] Update_Code_End_Reponse_Command_Success_7Bytes(byte attribute_flag, byte[] code_size, byte firmware_ver) {
        byte[] value = {(byte) 0xac, (byte) 0xdc, (byte) 0xac,
                attribute_flag,
                code_size[0],
                code_size[1],
                firmware_ver};
        return value;
    }

    public static byte[] Update_Code_End_Reponse_Command_Fail_7Bytes(byte attribute_flag, byte[] code_size, byte firmware_ver) {
        // The success and fail responses carry the same four trailing fields and differ only in
        // the second byte.
        byte[] value = {(byte) 0xac, (byte) 0xae, (byte) 0xac,
                attribute_flag,
                code_size[0],
                code_size[1],
                firmware_ver
        };
        return value;
    }

    /*
     * ===========================================
     *
     *  Update procedure packets
     */

    // customer version : 01
    public static byte[] Request_Customer_Version() {
        // Each request in this group is two bytes: a command byte, then 0x00.
        byte[] value = {(byte) 0x01, (byte) 0x00};
        return value;
    }

    public static byte[] Response_Customer_Version() {
        // Each response in this group is four bytes, and its third byte equals the first byte of
        // the matching request.
        byte[] value = {(byte) 0x08, (byte) 0x06, (byte) 0x01, (byte) 0x01};
        return value;
    }

    // product version : 02
    public static byte[] Request_Product_Version() {
        byte[] value = {(byte) 0x02, (byte) 0x00};
        return value;
    }

    public static byte[] Response_Product_Version() {
        byte[] value = {(byte) 0x08, (byte) 0x06, (byte) 0x02, (byte) 0x01};
        return value;
    }

    // firmware version : 03
    public static byte[] Request_Firmware_Version() {
        byte[] value = {(byte) 0x03, (byte) 0x00};
        return value;
    }

    public static byte[] Response_Firmware_Version() {
        byte[] value = {(byte) 0x08, (byte) 0x06, (byte) 0x03, (byte) 0x01};
        return value;
    }

    // update procedure start : 04
    public static byte[] Update_Procedure_Start() {
        byte[] value = {(byte) 0x04, (byte) 0x00};
        return value;
    }

    public static byte[] Update_Procedure_Start_Success() {
        // The start, finish and end success responses share this shape; they differ from the
        // version responses only in the second byte.
        byte[] value = {(byte) 0x08, (byte) 0x02, (byte) 0x04, (byte) 0x01};
        return value;
    }

    // update procedure finish : 05
    public static byte[] Update_Procedure_Finish() {
        byte[] value = {(byte) 0x05, (byte) 0x00};
        return value;
    }

    public static byte[] Update_Procedure_Finish_Success() {
        byte[] value = {(byte) 0x08, (byte) 0x02, (byte) 0x05, (byte) 0x01};
        return value;
    }

    // update procedure end : 07
    public static byte[] Update_Procedure_End() {
        byte[] value = {(byte) 0x07, (byte) 0x00};
        return value;

    }

    public static byte[] Update_Procedure_End_Success() {
        byte[] value = {(byte) 0x08, (byte) 0x02, (byte) 0x07, (byte) 0x01};
        return value;
    }

    // update procedure abort : 06
    public static byte[] Update_Procedure_Abort() {
        byte[] value = {(byte) 0x06, (byte) 0x00};
        return value;
    }

    // 비휘발성에 데이터 요청
    // ==========================================
    public static byte[] Data_Request(byte[] address, byte[] length, byte[] data) {
        // Result is 20 bytes. The address is written in reverse index order (address[2] first),
        // then only length[0], then data[0] through data[15]. address needs three entries, length
        // one and data sixteen; extra entries are ignored. Example: address {0x01, 0x02, 0x03}
        // starts the packet with 0x03 0x02 0x01.
        byte[] value = {
                address[2],
                address[1],
                address[0],
                length[0],
                data[0],
                data[1],
                data[2],
                data[3],
                data[4],
                data[5],
                data[6],
                data[7],
                data[8],
                data[9],
                data[10],
                data[11],
                data[12],
                data[13],
                data[14],
                data[15],

        };
        return value;
    }

    // 비휘발성에 데이터 요청 성공
    public static byte[] Data_Response_Success(byte[] address) {

        // Four bytes: the address in the same reversed order as Data_Request, then status 0x01.
        byte[] value = {
                address[2],
                address[1],
                address[0],
                (byte) 0x01
        };

        return value;
    }

    // 요청 Start Address Mismatch
    public static byte[] Data_Response_StartAddressMismatch(byte[] address) {
        // Four bytes, but here the address is copied in index order (address[0] first), then
        // status 0x02.
        byte[] value = {
                address[0],
                address[1],
                address[2],
                (byte) 0x02
        };
        return value;
    }

    // 알 수 없는 데이터 포멧
    public static byte[] Data_Response_UnknownDataFormat_Missing_Address(byte[] address) {
        // Same layout as the start-address-mismatch response, with status 0x03.
        byte[] value = {
                address[0],
                address[1],
                address[2],
                (byte) 0x03
        };
        return value;
    }

    public static String byteArray2String(byte[] bytes) {
        // Null or empty input returns null, not an empty string.
        if (bytes != null && bytes.length > 0) {
            StringBuilder hexString = new StringBuilder(bytes.length);
            for (byte chunk : bytes) {
                // A byte argument to %02X prints its unsigned value, so (byte) 0xFF gives "FF".
                // Each pair is followed by a space, which leaves a trailing space.
                hexString.append(String.format("%02X\u0020", chunk));
            }

            // bytes.toString() is the array's identity string ("[B@" plus a hash), not its
            // contents. So {0x0A, (byte) 0xFF} returns that identity string, a newline, then "0A
            // FF ".
            StringBuilder string = new StringBuilder(bytes.toString());
            string.append("\n").append(hexString.toString());

            return string.toString();
        }
        return null;
    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        // Expects an even-length string of hex digits. An odd length throws
        // StringIndexOutOfBoundsException on the last pair, and a non-hex character makes
        // Character.digit return -1, which enters the sum.
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // The high digit is shifted four bits and added to the low digit. "0A" gives 10, and
            // "FF" gives (15 << 4) + 15 = 255, which the cast stores as -1.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    public static int byte2int(byte b) {
        // Maps a signed byte to 0..255 by printing it as two unsigned hex digits and parsing them
        // back. For example, (byte) 0xF0, which is -16, prints "f0" and parses to 240.
        return Integer.parseInt(String.format("%02x", b), 16);
    }
}
