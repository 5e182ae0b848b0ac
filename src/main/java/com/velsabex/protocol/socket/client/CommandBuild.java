/*
 * Turns a CommandType plus key-value parameters into the byte frame sent over the socket. Login
 * and logout build a JSON body. The car commands build a binary attribute block: a type byte, a
 * two-byte length, the command and write bytes, then usually an MD5 safe hash with its length
 * byte, a time tag and parameter bytes. buildCarProtocolData puts a four-byte data header before
 * that block and a CRC16 after it. buildProtocolData wraps any body as the text
 * "RG,length,source,target,protocol,base64,crc", and the one shared instance keeps the header
 * sequence number, so it advances across every car command built.
 */
package com.velsabex.protocol.socket.client;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Base64;

import com.velsabex.protocol.socket.client.constant.CommandType;
import com.velsabex.protocol.socket.client.constant.ParamsKeyConstant;
import com.velsabex.protocol.utils.CRC16Utils;
import com.velsabex.protocol.utils.ConvertUtils;
import com.velsabex.protocol.utils.DateUtils;
import com.velsabex.protocol.utils.Logger;
import com.velsabex.protocol.utils.MD5Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 每个指令都有对应的处理方式
 */
public class CommandBuild {
    /**
     * Created by getCommandBuild on first use and reused afterwards, which keeps squNo counting
     * across all calls.
     */
    private static CommandBuild commandBuild;
    /**
     * Sequence number for the data header; starts at 1 and is advanced by getDataHeader, which
     * never emits 0.
     */
    private byte squNo = 0x01;

    private CommandBuild() {

    }


    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static CommandBuild getCommandBuild() {
        if (commandBuild == null) {
            commandBuild = new CommandBuild();
        }
        return commandBuild;
    }

    /**
     * @param cmd
     * @param params  约定为key-value的顺序
     * @return
     */
    public byte[] getSocketData(CommandType cmd, Object... params) {
        // Folds the varargs into a map: even positions must be String keys, each followed by its
        // value, e.g. (KEY_USER_NAME, name, KEY_PDW, pwd) gives two entries. An odd count throws
        // ArrayIndexOutOfBoundsException at the last key, and a repeated key keeps only its later
        // value.
        Map<String, Object> map = new HashMap<String, Object>();
        // A null varargs array yields an empty map, so the builders then read null for every key.
        if (params != null) {
            int len = params.length;
            for (int i = 0; i < len; i = i + 2) {
                map.put((String) params[i], params[i + 1]);
            }
        }
        return getSocketData(cmd, map);
    }

    /**
     * 对外开放的共有接口，
     *
     * @param cmd
     * @param params
     * @return
     */
    public byte[] getSocketData(CommandType cmd, Map<String, Object> params) {
        // Stays null for any command type without a case below, so callers get null for such
        // commands.
        byte[] bytes = null;
        switch (cmd) {
            // Login reads only the user name and password from the map; logout reads only the user
            // name.
            case LOGIN:
                bytes = buildLoginData(cmd, (String) params.get(ParamsKeyConstant.KEY_USER_NAME), (String) params.get(ParamsKeyConstant.KEY_PDW));
                break;
            case LOGOUT:
                bytes = buildLogoutData(cmd, (String) params.get(ParamsKeyConstant.KEY_USER_NAME));
                break;
            case IGNITE_CAR_STATUS:
                bytes = buildIgniteStatus(cmd, params);
                break;
            case IGNITE_CAR:
                bytes = buildIgniteCarData(cmd, params);
                break;
            case FLAME_CAR:
                bytes = buildFlameCarData(cmd, params);
                break;
            case CAR_STATUS_REQUEST:
                bytes = buildCarStatusRequest(cmd, params);
                break;
            // These three types share one layout with a single control byte; only the type,
            // command and write bytes taken from the CommandType differ.
            case CAR_DOOR_LOCK_DATA:
            case CAR_WINDOWS_DATA:
            case CAR_TRUNK_DATA:
                bytes = buildCarDoorLockData(cmd, params);
                break;
            case SEARCH_MY_CAR:
                bytes = buildSearchMyCar(cmd, params);
                break;
        }
        return bytes;
    }

    /**
     * 寻车协议数据组建
     *
     * @param cmd    操作命令字
     * @param params
     * @return
     */
    private byte[] buildSearchMyCar(CommandType cmd, Map<String, Object> params) {
        // 时间戳
        long date = System.currentTimeMillis();
        // Command prefix is type, command and write byte (see getCommands). The same date feeds
        // both the safe hash and the time tag, so the hash covers exactly the time sent. Layout:
        // type, two-byte length, command, write byte, hash length byte, hash, time tag, then four
        // fixed parameter bytes from the hex constant, none taken from params; the 1 passed to
        // getBodyLength counts the hash length byte.
        byte[] commands = getCommands(cmd);
        // SafeHash
        byte[] safeHash = getSafeHash(cmd, params, date);
        // 时戳
        byte[] timeTag = DateUtils.timeToByteDate(date);
        // 参数  Ctrl Mode Durationd len-byte2   ---03010303
        byte[] params2 = ConvertUtils.hexStringToBytes("03010303");

        // 计算本属性总长度除外crc
        short attributeLen = (short) getBodyLength(1,
                safeHash.length, timeTag.length,
                params2.length);

        //  mri（mir d) +Attibut len+attri+infromattridata
        byte[] attribeData = ConvertUtils.getBytes(new byte[]{commands[0]}, ConvertUtils.shortToBytes(attributeLen), new byte[]{commands[1], commands[2], (byte) safeHash.length}, // 标签后紧跟时间
                safeHash, timeTag, params2);

        // 计算长度并校验组建信息length+data
        return buildCarProtocolData(cmd.getValue().split(":")[0], params, attribeData);
    }

    /**
     * 车门锁控制协议数据组建
     *
     * @param cmd    操作命令字
     * @param params
     * @return
     */
    private byte[] buildCarDoorLockData(CommandType cmd, Map<String, Object> params) {
        // 时间戳
        long date = System.currentTimeMillis();
        // Same layout as buildSearchMyCar but with one control byte from KEY_CTRL, which must be a
        // Byte object since an Integer fails the cast. The 2 passed to getBodyLength counts the
        // hash length byte and the control byte; with a 16-byte hash and a 6-byte time tag the
        // length would be 4 + 2 + 16 + 6 = 28.
        byte[] commands = getCommands(cmd);
        // SafeHash
        byte[] safeHash = getSafeHash(cmd, params, date);
        // 时戳
        byte[] timeTag = DateUtils.timeToByteDate(date);
        // 参数  Ctrl开关  一个字节
        byte params2 = (Byte) params.get(ParamsKeyConstant.KEY_CTRL);
        // 计算本属性总长度除外crc
        short attributeLen = (short) getBodyLength(2,
                safeHash.length, timeTag.length);

        //  mri（mir d) +Attibut len+attri+infromattridata
        byte[] attribeData = ConvertUtils.getBytes(new byte[]{commands[0]}, ConvertUtils.shortToBytes(attributeLen), new byte[]{commands[1], commands[2], (byte) safeHash.length}, // 标签后紧跟时间
                safeHash, timeTag, new byte[]{params2});

        // 计算长度并校验组建信息length+data
        return buildCarProtocolData(cmd.getValue().split(":")[0], params, attribeData);
    }

    /**
     * 车身状态请求
     *
     * @param cmd    操作命令字
     * @param params
     * @return
     */
    private byte[] buildCarStatusRequest(CommandType cmd, Map<String, Object> params) {
        //状态信息标识符列表
        ArrayList<String> filedCds = (ArrayList<String>) params.get(ParamsKeyConstant.KEY_CAR_STATUS_REQ_LIST);
        // Status requests carry no safe hash and no hash length byte, so getBodyLength gets only
        // the time tag and identifier lengths. The value under KEY_CAR_STATUS_REQ_LIST must be an
        // ArrayList of hex strings; if it is missing, size() throws NullPointerException.
        byte[] commands = getCommands(cmd);
        // 时戳
        byte[] timeTag = DateUtils.timeToByteDate(System.currentTimeMillis());
        // 参数  状态信息标识符列表---每个标识符两个字节，大端模式
        byte[] params2 = new byte[2 * filedCds.size()];
        // Each identifier contributes exactly its first two converted bytes, in list order, so
        // each string must convert to at least two bytes and any further bytes are dropped; e.g.
        // three identifiers give a 6-byte parameter block.
        for (int i = 0; i < filedCds.size(); i++) {
            byte[] hexStringToBytes = ConvertUtils.hexStringToBytes(filedCds.get(i));
            params2[2 * i] = hexStringToBytes[0];
            params2[2 * i + 1] = hexStringToBytes[1];
        }
        // 计算本属性总长度除外crc
        short attributeLen = (short) getBodyLength(timeTag.length,
                params2.length);

        //  mri（mir d) +Attibut len+attri+infromattridata
        byte[] attribeData = ConvertUtils.getBytes(new byte[]{commands[0]}, ConvertUtils.shortToBytes(attributeLen), new byte[]{commands[1], commands[2]}, // 标签后紧跟时间
                timeTag, params2);

        // 计算长度并校验组建信息length+data
        return buildCarProtocolData(cmd.getValue().split(":")[0], params, attribeData);
    }

    /**
     * 熄火命令协议数据组建
     *
     * @param cmd    操作命令字
     * @param params
     * @return
     */
    private byte[] buildFlameCarData(CommandType cmd, Map<String, Object> params) {
        // 时间戳
        long date = System.currentTimeMillis();
        // Same layout as the ignite status request plus three zero parameter bytes; the 1 counts
        // the hash length byte.
        byte[] commands = getCommands(cmd);
        // SafeHash
        byte[] safeHash = getSafeHash(cmd, params, date);
        // 时戳
        byte[] timeTag = DateUtils.timeToByteDate(date);
        // 参数  SetDate  RFU
        byte[] params2 = new byte[3];
        // 计算本属性总长度除外crc
        short attributeLen = (short) getBodyLength(1,
                safeHash.length, timeTag.length,
                params2.length);

        //  mri（mir d) +Attibut len+attri+infromattridata
        byte[] attribeData = ConvertUtils.getBytes(new byte[]{commands[0]}, ConvertUtils.shortToBytes(attributeLen), new byte[]{commands[1], commands[2], (byte) safeHash.length}, // 标签后紧跟时间
                safeHash, timeTag, params2);

        // 计算长度并校验组建信息length+data
        return buildCarProtocolData(cmd.getValue().split(":")[0], params, attribeData);
    }

    /**
     * 点火命令协议数据组建
     *
     * @param cmd    操作命令字
     * @param params
     * @return
     */
    private byte[] buildIgniteCarData(CommandType cmd, Map<String, Object> params) {
        // 时间戳
        long date = System.currentTimeMillis();
        // Type, duration and temperature are read through toString and decimal parsing, so either
        // strings or numbers work. The type must fit -128..127 and the other two -32768..32767, or
        // NumberFormatException is thrown (a type of 200 fails). A missing key throws
        // NullPointerException. The 6 passed to getBodyLength counts the hash length byte, the
        // type byte and the two two-byte values.
        byte[] commands = getCommands(cmd);
        // SafeHash
        byte[] safeHash = getSafeHash(cmd, params, date);
        // 时戳
        byte[] timeTag = DateUtils.timeToByteDate(date);
        // 参数  点火类型--一个字节
        byte params1 = new Byte(params.get(ParamsKeyConstant.KEY_TYPE).toString());
        // 时长--两个字节
        short params2 = new Short(params.get(ParamsKeyConstant.KEY_TIME).toString());
        // 温度--两个字节
        short params3 = new Short(params.get(ParamsKeyConstant.KEY_TEMPERATURE).toString());
        // 计算本属性总长度除外crc
        short attributeLen = (short) getBodyLength(6,
                safeHash.length, timeTag.length);

        //  mri（mir d) +Attibut len+attri+infromattridata
        byte[] attribeData = ConvertUtils.getBytes(new byte[]{commands[0]}, ConvertUtils.shortToBytes(attributeLen), new byte[]{commands[1], commands[2], (byte) safeHash.length}, // 标签后紧跟时间
                safeHash, timeTag, new byte[]{params1}, ConvertUtils.shortToBytes(params2), ConvertUtils.shortToBytes(params3));

        // 计算长度并校验组建信息length+data
        return buildCarProtocolData(cmd.getValue().split(":")[0], params, attribeData);
    }

    /**
     * 点火状态请求协议数据组建
     *
     * @param cmd    操作命令字
     * @param params
     * @return
     */
    private byte[] buildIgniteStatus(CommandType cmd, Map<String, Object> params) {

        // 时间戳
        long date = System.currentTimeMillis();
        // Carries only the safe hash and time tag with no parameter bytes; the 1 counts the hash
        // length byte.
        byte[] commands = getCommands(cmd);
        // SafeHash
        byte[] safeHash = getSafeHash(cmd, params, date);
        // 时戳
        byte[] timeTag = DateUtils.timeToByteDate(date);
        // 计算本属性总长度除外crc
        short attributeLen = (short) getBodyLength(1,
                safeHash.length, timeTag.length);

        //  mri（mir d) +Attibut len+attri+infromattridata
        byte[] attribeData = ConvertUtils.getBytes(new byte[]{commands[0]}, ConvertUtils.shortToBytes(attributeLen), new byte[]{commands[1], commands[2], (byte) safeHash.length}, // 标签后紧跟时间
                safeHash, timeTag);

        // 计算长度并校验组建信息length+data
        return buildCarProtocolData(cmd.getValue().split(":")[0], params, attribeData);
    }

    /**
     * 登录指令数据组装
     *
     * @param cmd      操作命令字
     * @param phoneNum 当前操作的手机号
     * @param password 密码
     * @return
     */
    private byte[] buildLoginData(CommandType cmd, String phoneNum, String password) {
        // The JSON body holds a fixed version, the command name, empty seq, m5 and msg fields, the
        // credentials and a fixed mechanism string. The phone number becomes the source id and "0"
        // the target id. On JSONException the error is logged and null is returned.
        JSONObject jo = new JSONObject();
        byte[] loginData = null;
        try {
            jo.put(ParamsKeyConstant.KEY_VER, "1.0");

            jo.put(ParamsKeyConstant.KEY_CMD, "LOGIN");
            jo.put(ParamsKeyConstant.KEY_SEQ, "");
            jo.put(ParamsKeyConstant.KEY_M5, "");
            jo.put(ParamsKeyConstant.KEY_MSG, "");

            jo.put(ParamsKeyConstant.KEY_USER_NAME, phoneNum);
            jo.put(ParamsKeyConstant.KEY_PDW, password);
            jo.put(ParamsKeyConstant.KEY_ENT, "8");
            jo.put(ParamsKeyConstant.KEY_MECH, "CRAM-MD5");
            // The protocol id is the part of the CommandType value before the first colon, as in
            // every builder here.
            loginData = buildProtocolData(phoneNum, "0", cmd.getValue().split(":")[0], jo.toString().getBytes());
        } catch (JSONException e) {
            Logger.e(e);
        }
        return loginData;
    }

    /**
     * 登出指令数据组装
     *
     * @param cmd      操作命令字
     * @param phoneNum 当前操作的手机号
     * @return
     */
    private byte[] buildLogoutData(CommandType cmd, String phoneNum) {
        // Same JSON header fields as login but without credentials; a JSONException is printed and
        // null is returned.
        JSONObject jo = new JSONObject();
        byte[] LogoutData = null;
        try {
            jo.put(ParamsKeyConstant.KEY_VER, "1.0");
            jo.put(ParamsKeyConstant.KEY_CMD, "LOGOUT");
            jo.put(ParamsKeyConstant.KEY_SEQ, "");
            jo.put(ParamsKeyConstant.KEY_M5, "");
            jo.put(ParamsKeyConstant.KEY_MSG, "");
            LogoutData = buildProtocolData(phoneNum, "0", cmd.getValue().split(":")[0], jo.toString().getBytes());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return LogoutData;
    }

    /**
     * 车相关的协议数据组装  数据头+属性数据+crc
     *
     * @return
     */
    private byte[] buildCarProtocolData(String protool, Map<String, Object> params, byte[] attribeData) {

        // crc
        byte[] crc = getCrc(new byte[][]{attribeData});

        // Dataheader + attribeData+ crc=SAdata
        byte[] saData = ConvertUtils.getBytes(getDataHeader(), attribeData, crc);

        // 最后组建成socket通信所需协议
        return buildProtocolData((String) params.get(ParamsKeyConstant.KEY_UUID), (String) params.get(ParamsKeyConstant.KEY_EQUIP_ID), protool, saData);
    }

    /**
     * 最终的协议包组装
     *
     * @param sourceid    源id
     * @param apiacceptid 目标id
     * @param protool     协议标识
     * @param saData      协议数据项
     * @return
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    private byte[] buildProtocolData(String sourceid, String apiacceptid, String protool, byte[] saData) {
        // NO_WRAP keeps line breaks out of the Base64 text, which sits as one field inside the
        // comma-separated frame.
        String encodeBase64SAData = Base64.encodeToString(saData, Base64.NO_WRAP);
        StringBuilder sb = new StringBuilder();
        // crc
        String localCRC = (CRC16Utils.crc(ConvertUtils.getBytes(
                (sourceid + ",").getBytes(),
                (apiacceptid + ",").getBytes(),
                (protool + ",").getBytes(),
                encodeBase64SAData.getBytes()))) + "";

        // Counts the characters after the length field: source, target, protocol, Base64 text and
        // the CRC's decimal text, plus 4 for the commas between those five fields. E.g. a 5-char
        // source, target "0", 4-char protocol, 8-char Base64 and CRC "1234" give 5+1+4+8+4+4 = 26.
        // The CRC above covers "source,target,protocol," followed by the Base64 text.
        int rgData = sourceid.length() + apiacceptid.length() + protool.length() + encodeBase64SAData.length() + localCRC.length() + 4;
        // No separator follows the CRC. The logged copy stops at the protocol field, so neither
        // the payload nor the CRC reaches the log.
        sb.append("RG,")
                .append(rgData + ",")
                .append(sourceid + ",")
                .append(apiacceptid + ",")
                .append(protool + ",")
                .append(encodeBase64SAData + ",")
                .append(localCRC);
        // 数据体可能含有密码，不写入日志
        Logger.d("组装得到协议数据： RG," + rgData + "," + sourceid + "," + apiacceptid + "," + protool);
        // The frame text becomes bytes through String.getBytes with the platform default charset.
        return sb.toString().getBytes();
    }


    /**
     * 计算body数据长度
     *
     * @param fieldLens
     * @return
     */
    private short getBodyLength(int... fieldLens) {
        // Starts from a fixed 4 and adds every field length; the sum is held in a short, so totals
        // above 32767 wrap negative.
        short dateLen = 4;
        for (int fieldLen : fieldLens) {
            dateLen += fieldLen;
        }
        return dateLen;
    }

    /**
     * 获取CRC校验的byte[]
     *
     * @param fieldDatas
     * @return
     */
	private byte[] getCrc(byte[]... fieldDatas) {
		// CRC16 over the concatenation of all given arrays, cast to short and turned into two
		// bytes. Car frames pass only the attribute block, so the data header falls outside the
		// CRC.
		return ConvertUtils.shortToBytes((short) CRC16Utils
				.crc(ConvertUtils.getBytes(fieldDatas)));
    }

    /**
     * 获取命令对应的操作的类型、命令、和写命令
     *
     * @param cmd
     * @return
     */
    public byte[] getCommands(CommandType cmd) {
        // Expects a value shaped "protocol:TT_CC:WW,..." with TT, CC and WW in hex; e.g. a middle
        // part "0A_1F" gives type 0x0A and command 0x1F, and "FF" becomes byte -1 through the
        // cast. A value missing a part throws ArrayIndexOutOfBoundsException, and non-hex text
        // throws NumberFormatException.
        byte[] topByte = new byte[3];
        String cmdVal = cmd.getValue();
        String[] top = cmdVal.split(":");
        String[] cmdAndType = top[1].split("_");
        String[] ctrbyte_suc = top[2].split(",");
        topByte[0] = (byte) Integer.parseInt(cmdAndType[0], 16);  // 类型
        topByte[1] = (byte) Integer.parseInt(cmdAndType[1], 16);  // 命令
        topByte[2] = (byte) Integer.parseInt(ctrbyte_suc[0], 16); // 写命令
        return topByte;
    }


    /**
     * 生成数据头
     *
     * @return
     */
    private byte[] getDataHeader() {
        // Skips 0 as a sequence number: once the post-increment wraps from -1 to 0, the next
        // header uses 2, so later cycles run 2..127 then -128..-1, and 1 appears only in the very
        // first header.
        if (squNo == 0x00) {
            squNo = 0x02;
        }
        byte[] dataHeader = new byte[4];
        // The first three header bytes are fixed; only the fourth, the sequence number, varies.
        dataHeader[0] = (byte) 0x89;
        dataHeader[1] = (byte) 0x00;
        dataHeader[2] = (byte) 0x01;
        dataHeader[3] = squNo++;
        return dataHeader;
    }


    /**
     * 生成safeHash
     *
     * @return
     */
    private byte[] getSafeHash(CommandType cmd, Map<String, Object> params, long currentTimeMillis) {
        byte[] safeHash = null;
        try {
            // Recomputes the write byte from the CommandType; it matches commands[2] in the
            // calling builder.
            byte writeCmd = getCommands(cmd)[2];
            // Fixed control password string, hashed as the last field.
            String pdw = "ss";
            String ecuId = (String) params.get(ParamsKeyConstant.KEY_EQUIP_ID);
            String plateNumber = (String) params.get(ParamsKeyConstant.KEY_CAR_NUM);

            // Hash input order is: write byte, equipment id bytes, plate number bytes, the time
            // tag for the same millisecond the caller sends, then the password. Changing the order
            // or any field changes the hash.
            byte[] fieldDatas = ConvertUtils.getBytes(new byte[]{writeCmd},  //命令字
                    ecuId.getBytes(), //ecuId  参数
                    plateNumber.getBytes(), //车牌号
                    DateUtils.timeToByteDate(currentTimeMillis), // 时戳
                    pdw.getBytes()); // 控制密码

            safeHash = MD5Util.MD5Encodebyte(fieldDatas);
        } catch (Exception e) {
            // Any failure, such as a missing equipment id or plate number, is logged and null is
            // returned; callers read safeHash.length right away, so the failure then shows up
            // there as NullPointerException.
            Logger.e(e);
        }
        return safeHash;
    }

}
