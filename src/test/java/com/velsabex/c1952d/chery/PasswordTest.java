/*
 * Reaches the password screen as the seeded owner through SettingsTest's helpers, then drives each
 * flow screen by screen. It waits on Platform's SMS codes, toasts, dialogs and finishing screens.
 * Within a test the intent from toPwdSet() is reused to start fresh PwdSet screens, so each step
 * sees what earlier steps saved. Platform.carStatus under "0111" is read after each switch between
 * text and gesture.
 */
package com.velsabex.c1952d.chery;

import static com.velsabex.c1952d.chery.SettingsTest.CAR;
import static com.velsabex.c1952d.chery.SettingsTest.OWNER;
import static com.velsabex.c1952d.chery.SettingsTest.until;
import static com.velsabex.c1952d.chery.SettingsTest.untilToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.velsabex.c1952d.chery.logic.manager.EquipManager;
import com.velsabex.c1952d.chery.ui.BindNewDeviceActivity;
import com.velsabex.c1952d.chery.ui.LoginActivity;
import com.velsabex.c1952d.chery.ui.MainActivity;
import com.velsabex.c1952d.chery.ui.PwdSetActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import standin.Platform;

/**
 * The password screen (PwdSetActivity): the login password after an SMS check, the control
 * password set, changed, switched between text and gesture, and reset when forgotten.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    /**
     * A check run on a screen the test started itself, as switchType() does with the checking
     * screen.
     */
    interface Step {
        void on(Activity screen) throws Exception;
    }

    @Before
    public void install() throws Exception {
        Screens.install();
    }

    /** Logs the owner in and opens 设置 → 密码管理; the intent reopens that screen, as going back to it would. */
    private static Intent toPwdSet() throws Exception {
        return new Intent(SettingsTest.open(SettingsTest.settings(SettingsTest.main()), R.id.pwd_manager), PwdSetActivity.class);
    }

    private static Activity textScreen(Intent toPwdSet) throws Exception {
        // While a text password is set, the modify_gesture_pwd entry on a fresh PwdSet screen
        // opens the text password screen.
        return SettingsTest.open(Screens.start(toPwdSet), R.id.modify_gesture_pwd);
    }

    /** Asks for an SMS code, types it (and the VIN's last six) and taps 下一步. */
    private static Activity smsCheck(Activity verify, String phone, String vin) throws Exception {
        Screens.find(verify.getWindow().getDecorView(), "获取验证码").performClick();
        // Waits for Platform to record a code for that phone, so the code typed is the one just
        // sent.
        assertTrue(until(() -> Platform.lastSmsCode(phone) != null));
        ((TextView) verify.findViewById(R.id.et_sms_code_verify_code)).setText(Platform.lastSmsCode(phone));
        if (vin != null) {
            ((TextView) verify.findViewById(R.id.et_sms_code_vin)).setText(vin);
        }
        Screens.find(verify.getWindow().getDecorView(), "下一步").performClick();
        // The next screen opens only once the code is accepted, so the test waits for its start
        // before following it.
        assertTrue(until(() -> shadowOf(verify).peekNextStartedActivity() != null));
        return Screens.next(verify);
    }

    /** Draws a pattern through the numbered points (row * 3 + column) of the 3x3 grid. */
    private static void draw(Activity gesture, String points) throws Exception {
        View grid = gesture.findViewById(R.id.lpv_lock);
        // Each cell is a third of the laid-out grid, and point p sits at the centre of column p %
        // 3, row p / 3; for example, "5" touches x = 2.5w, y = 1.5h.
        float w = grid.getWidth() / 3f, h = grid.getHeight() / 3f;
        for (int k = 0; k < points.length(); k++) {
            int p = points.charAt(k) - '0';
            // The first point presses down and the rest move, making the string one stroke; the
            // lift at 0, 0 ends it.
            grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, k == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    (p % 3 + .5f) * w, (p / 3 + .5f) * h, 0));
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Screens.idle(200);
    }

    /** The text screen: old password (when asked) and new one, then 确定. */
    private static void typeText(Activity text, String old, String fresh) throws Exception {
        if (old != null) {
            ((TextView) text.findViewById(R.id.et_control_pwd_orgin)).setText(old);
        }
        ((TextView) text.findViewById(R.id.et_control_pwd_new)).setText(fresh);
        text.findViewById(R.id.btn_control_pwd_confirm).performClick();
        Screens.idle(200);
    }

    /** Taps 使用手势控制密码; the current password is given on the checking screen, whose result opens the next one. */
    private static Activity switchType(Activity pwdSet, Step check) throws Exception {
        pwdSet.findViewById(R.id.chb_ctrl_pwd_gesture).performClick();
        IntentForResult asked = shadowOf(pwdSet).getNextStartedActivityForResult();
        Activity checker = Screens.start(asked.intent);
        check.on(checker);
        // The checker's result code and data go back to PwdSet as if the checker had returned, so
        // PwdSet's result handling opens the next screen.
        shadowOf(pwdSet).receiveResult(asked.intent, shadowOf(checker).getResultCode(), shadowOf(checker).getResultIntent());
        return Screens.next(pwdSet);
    }

    @Test
    public void theLoginPasswordChangesAfterAnSmsCheck() throws Exception {
        Activity verify = SettingsTest.open(Screens.start(toPwdSet()), R.id.login_pwd_set);
        assertTrue(Screens.texts(verify).contains("修改登录密码"));

        // The login password check asks for no VIN, so null leaves that field untouched.
        Activity modify = smsCheck(verify, OWNER, null);
        ((TextView) modify.findViewById(R.id.et_login_pwd_modify_new_pwd)).setText("xyz98765");
        Screens.find(modify.getWindow().getDecorView(), "确定").performClick();

        untilToast("登录密码重置成功");
        assertTrue(Screens.login(Screens.start(new Intent(modify, LoginActivity.class)), OWNER, "xyz98765") instanceof MainActivity);
    }

    @Test
    public void theControlPasswordChangesAndSwitchesBetweenTextAndGestureOnlyWhenConfirmed() throws Exception {
        Intent toPwdSet = toPwdSet();
        Activity text = textScreen(toPwdSet);
        // Five digits fall outside the 6 to 12 length the screen accepts.
        typeText(text, "123456", "12345");
        untilToast("请输入6至12位密码");
        // The owner's control password starts as 123456, so choosing it again is refused.
        typeText(text, "123456", "123456");
        untilToast("控制密码修改失败，新密码与原密码一致");
        // A wrong old password brings a dialog counting the tries left; after 返回, a fresh text
        // screen makes the real change.
        typeText(text, "000000", "654321");
        assertTrue(until(() -> SettingsTest.dialogText().contains("控制密码错误，您还可以尝试4次")));
        SettingsTest.press("返回");
        typeText(textScreen(toPwdSet), "123456", "654321");
        untilToast("远程控制密码修改成功");

        // text -> gesture: the new gesture must have four points and be drawn twice alike
        Activity gesture = switchType(Screens.start(toPwdSet), input -> {
            ((TextView) input.findViewById(R.id.et_dlg_control_pwd_enter_control_pwd)).setText("654321");
            input.findViewById(R.id.btn_dlg_common_bottom_left).performClick();
        });
        draw(gesture, "012");
        untilToast("最少需要选择4个点");
        draw(gesture, "0125");
        untilToast("请再次输入手势");
        draw(gesture, "0124");
        untilToast("两次密码输入不一致,请重新输入手势");
        // The mismatch saved nothing, so the value is still 1.
        assertEquals(1, Platform.carStatus(CAR, "0111"));
        // After a mismatch, the pattern is drawn twice again from the start.
        draw(gesture, "0125");
        draw(gesture, "0125");
        assertTrue(until(gesture::isFinishing));
        assertEquals(2, Platform.carStatus(CAR, "0111"));

        // gesture -> text
        Activity pwdSet = Screens.start(toPwdSet);
        assertTrue(Screens.texts(pwdSet).contains("修改手势控制密码"));
        // With a gesture set, the checking screen takes the gesture saved above instead of text.
        Activity newText = switchType(pwdSet, check -> draw(check, "0125"));
        // After the gesture check, the new text screen asks for no old password.
        typeText(newText, null, "111222");
        assertTrue(until(newText::isFinishing));
        assertEquals(1, Platform.carStatus(CAR, "0111"));
    }

    @Test
    public void aForgottenControlPasswordIsResetWithTheVinAndAnSmsCode() throws Exception {
        Intent toPwdSet = toPwdSet();
        Activity verify = SettingsTest.open(textScreen(toPwdSet), R.id.btn_control_pwd_modify_forget);
        assertTrue(Screens.texts(verify).contains("忘记控制密码"));

        // 000001 is the last six characters of the seeded car's VIN; the screen after the check
        // asks only for the new password.
        typeText(smsCheck(verify, OWNER, "000001"), null, "333444");
        untilToast("远程控制密码设置成功");

        // Using 333444 as the old password shows the reset was stored.
        typeText(textScreen(toPwdSet), "333444", "123456");
        untilToast("远程控制密码修改成功");
    }

    @Test
    public void aNewCarGetsItsFirstControlPasswordAfterAnSmsCheck() throws Exception {
        // the second seeded account binds the free car E1000000000000002 (no control password yet)
        Activity main = Screens.login(Screens.launch(), "13800000002", "abc12345");
        Activity bind = Screens.start(new Intent(main, BindNewDeviceActivity.class));
        ((TextView) bind.findViewById(R.id.et_bind_new_device_SBUI_plate)).setText("沪B67890");
        ((TextView) bind.findViewById(R.id.et_bind_new_device_VIN_plate)).setText("LVVDB11B6RD000002");
        ((TextView) bind.findViewById(R.id.et_bind_new_device_SBUI_device_id)).setText("E1000000000000002");
        bind.findViewById(R.id.btn_register_SBUI_formal).performClick();
        // 继续 confirms the dialog raised by the register button.
        SettingsTest.press("继续");
        EquipManager equips = SettingsTest.manager(EquipManager.class);
        // Waits until the bound car is the known working equipment before the password screen is
        // opened.
        assertTrue(until(() -> equips.getWorkingEquip() != null && !equips.getWorkingEquip().isUnknown()));

        Activity pwdSet = SettingsTest.open(SettingsTest.settings(main), R.id.pwd_manager);
        pwdSet.findViewById(R.id.modify_gesture_pwd).performClick();
        // With no control password, the entry raises a dialog instead of a screen; its 确定 leads to
        // the SMS check.
        assertTrue(SettingsTest.dialogText().contains("您还没有设置控制密码"));
        SettingsTest.press("确定");
        // For a first password, the check leads straight to the gesture screen, where 3678 is
        // drawn twice.
        Activity gesture = smsCheck(Screens.next(pwdSet), "13800000002", null);
        draw(gesture, "3678");
        draw(gesture, "3678");

        untilToast("远程控制密码设置成功");
        assertEquals(2, Platform.carStatus("E1000000000000002", "0111"));
    }
}
