/*
 * Opens screens directly from intents after one login, in a single test. The screens are the
 * message list and its detail, feedback, the control grid, authorisation acceptance, the record
 * settings switch, forgot password and the launcher test activity. The checks read the screen
 * texts through Screens.texts, the Platform record, or the EquipManager obtained from
 * ManagerFactory. The login precedes every screen start.
 */
package com.velsabex.c1952d.chery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.velsabex.c1952d.chery.entry.EquipEntry;
import com.velsabex.c1952d.chery.logic.manager.EquipManager;
import com.velsabex.c1952d.chery.logic.manager.ManagerFactory;
import com.velsabex.c1952d.chery.ui.AuthAcceptActivity;
import com.velsabex.c1952d.chery.ui.ControlGridActivity;
import com.velsabex.c1952d.chery.ui.FeedbackActivity;
import com.velsabex.c1952d.chery.ui.ForgetPasswordActivity;
import com.velsabex.c1952d.chery.ui.LauncherActivityTest;
import com.velsabex.c1952d.chery.ui.MsgDetailActivity;
import com.velsabex.c1952d.chery.ui.MsgListActivity;
import com.velsabex.c1952d.chery.ui.RecordSetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Platform;

/**
 * The screens nothing in the app starts open from their intent and do what their code sets out.
 */
@RunWith(RobolectricTestRunner.class)
public class LeftoverScreensTest {

    @Test
    public void eachOpensFromItsIntent() throws Exception {
        Application app = Screens.install();
        Screens.login(Screens.launch(), "13800000001", "abc12345");

        Activity msgList = Screens.start(new Intent(app, MsgListActivity.class));
        ListView list = msgList.findViewById(android.R.id.list);
        // The message list fills asynchronously, and three entries must be there before a row view
        // is clicked.
        Screens.until(() -> list.getAdapter().getCount() == 3);
        // Building row 0's view from the adapter and clicking it fires that view's own click
        // listener, not the list's item click.
        list.getAdapter().getView(0, null, list).performClick();
        Activity detail = Screens.next(msgList);
        assertTrue(detail instanceof MsgDetailActivity);
        // Passing the texts as the message shows the screen's content if the title is missing.
        assertTrue(Screens.texts(detail), Screens.texts(detail).contains("消息详情"));

        Activity feedback = Screens.start(new Intent(app, FeedbackActivity.class));
        assertTrue(Screens.texts(feedback).contains("意见反馈"));

        Activity grid = Screens.start(new Intent(app, ControlGridActivity.class));
        assertTrue(Screens.texts(grid).contains("功能列表"));
        // The lock is tapped and the password entered with ControlsTest's helpers. The test then
        // waits until the platform records status 0 for that equipment under the given key.
        ControlsTest.tap(grid, R.id.btn_car_lock);
        ControlsTest.password(grid);
        Screens.until(() -> Platform.carStatus("E10000001", "0101") == 0);
        assertEquals("车锁 开启", ControlsTest.label(grid.findViewById(R.id.btn_car_lock)));

        // The extras name the equipment, car number, control level and ticket, plus a window
        // running from now to one hour later (3600000 ms).
        Intent grant = new Intent(app, AuthAcceptActivity.class).putExtra("equipId", "E10000002")
                .putExtra("cnum", "LVVDB11B4RD000002").putExtra("controlLvl", "1111").putExtra("ticket", "T1")
                .putExtra("startTime", System.currentTimeMillis()).putExtra("endTime", System.currentTimeMillis() + 3600000);
        Activity accept = Screens.start(grant);
        assertTrue(Screens.texts(accept).contains("您已获得车主的授权，是否确认接受授权"));
        accept.findViewById(R.id.btn_sure).performClick();
        // Scans EquipManager's entries for the granted equipment; |= keeps the flag true once the
        // id is found.
        boolean added = false;
        for (EquipEntry equip : ((EquipManager) ManagerFactory.getInstance().getManager(app, EquipManager.class)).getEquipEntries()) {
            added |= "E10000002".equals(equip.equipId);
        }
        assertTrue(added);

        Activity record = Screens.start(new Intent(app, RecordSetActivity.class));
        CheckBox voice = record.findViewById(R.id.voice_set);
        voice.setChecked(true);
        // Constant states are compared because each getDrawable call returns a new object.
        // Matching states shows the background switched to the on drawable and then back to the
        // off one.
        assertEquals(app.getDrawable(R.drawable.btn_set_on).getConstantState(), voice.getBackground().getConstantState());
        voice.setChecked(false);
        assertEquals(app.getDrawable(R.drawable.btn_set_off).getConstantState(), voice.getBackground().getConstantState());

        // isFinishing false means the screen did not close itself while starting.
        assertFalse(Screens.start(new Intent(app, ForgetPasswordActivity.class)).isFinishing());
        // The launcher test activity's texts must begin with its four labels in layout order.
        assertTrue(Screens.texts(Screens.start(new Intent(app, LauncherActivityTest.class))).startsWith("start\nstop\nfinish\ntest"));
    }
}
