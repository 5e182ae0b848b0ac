/*
 * Builds frames with CommandBuild.getCommandBuild().getSocketData, which takes a command type and
 * then alternating keys and values. Each test reads the frame back as text split on commas, checks
 * the plain fields, decodes the Base64 body and recomputes the CRC16 over what it covers.
 */
package com.velsabex.protocol.socket.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.velsabex.protocol.socket.client.constant.CommandType;
import com.velsabex.protocol.socket.client.constant.ParamsKeyConstant;
import com.velsabex.protocol.utils.CRC16Utils;
import com.velsabex.protocol.utils.ConvertUtils;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The frames CommandBuild sends, "RG,len,source,target,channel,base64(data),crc".
 */
@RunWith(RobolectricTestRunner.class)
public class CommandBuildTest {

    @Test
    public void loginFrameCarriesTheUserAndAChecksumOfItsFields() throws Exception {
        byte[] frame = CommandBuild.getCommandBuild().getSocketData(CommandType.LOGIN,
                ParamsKeyConstant.KEY_USER_NAME, "13800000000", ParamsKeyConstant.KEY_PDW, "secret");

        // Splitting on commas only works because no field here holds a comma, and the Base64
        // alphabet has none.
        String[] parts = new String(frame).split(",");
        assertEquals(7, parts.length);
        assertEquals("RG", parts[0]);
        assertEquals("13800000000", parts[2]);
        assertEquals("0", parts[3]);
        assertEquals("1", parts[4]);
        // The length counts every character after the length field and its comma: the five later
        // fields plus the four commas between them.
        assertEquals(parts[2].length() + parts[3].length() + parts[4].length() + parts[5].length()
                + parts[6].length() + 4, Integer.parseInt(parts[1]));
        JSONObject body = new JSONObject(new String(Base64.decode(parts[5], Base64.NO_WRAP)));
        assertEquals("LOGIN", body.getString(ParamsKeyConstant.KEY_CMD));
        assertEquals("13800000000", body.getString(ParamsKeyConstant.KEY_USER_NAME));
        assertEquals("secret", body.getString(ParamsKeyConstant.KEY_PDW));
        // The checksum covers source, target, channel and Base64 body exactly as joined in the
        // frame, and is written as a decimal number.
        assertEquals(String.valueOf(CRC16Utils.crc(("13800000000,0,1," + parts[5]).getBytes())), parts[6]);
    }

    @Test
    public void carCommandFrameHoldsCommandSafeHashControlByteAndCrc() {
        byte[] frame = CommandBuild.getCommandBuild().getSocketData(CommandType.CAR_DOOR_LOCK_DATA,
                ParamsKeyConstant.KEY_UUID, "uuid-1", ParamsKeyConstant.KEY_EQUIP_ID, "EQ001",
                ParamsKeyConstant.KEY_CAR_NUM, "沪A12345", ParamsKeyConstant.KEY_CTRL, (byte) 1);

        String[] parts = new String(frame).split(",");
        assertEquals("uuid-1", parts[2]);
        assertEquals("EQ001", parts[3]);
        assertEquals("0", parts[4]);
        byte[] sa = Base64.decode(parts[5], Base64.NO_WRAP);
        assertEquals((byte) 0x89, sa[0]);
        // Drops the first four bytes of the decoded body and its last two, which must hold the
        // CRC16 of this middle part.
        byte[] attribute = Arrays.copyOfRange(sa, 4, sa.length - 2);
        assertEquals(0x05, attribute[0]);
        // Precedence makes this (b1 << 8) | (b2 & 0xff), a two-byte length of what follows byte 0;
        // for a 30-byte part, bytes 0x00 and 0x1D give 29.
        assertEquals(attribute.length - 1, (attribute[1] << 8 | attribute[2] & 0xff));
        assertEquals(0x04, attribute[3]);
        assertEquals((byte) 0x86, attribute[4]);
        assertEquals(16, attribute[5]);
        // The KEY_CTRL value given above ends the part.
        assertEquals(1, attribute[attribute.length - 1]);
        assertArrayEquals(ConvertUtils.shortToBytes((short) CRC16Utils.crc(attribute)),
                Arrays.copyOfRange(sa, sa.length - 2, sa.length));
    }
}
