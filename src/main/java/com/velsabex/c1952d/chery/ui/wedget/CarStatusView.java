/*
 * A car status panel that turns a map of status values into warning overlays drawn onto one shared
 * bitmap. loadStatus sends each recognized key to a decoder, and each decoder appends drawable ids
 * to a list. setStatusImage then paints that list in order onto the cover image's background
 * bitmap. The same bitmap is erased and reused by later calls and by clearCanvas, and onDestroy
 * recycles it. A separate radar-style scan animation runs from startScan until stopScan; the two
 * methods share the mScanning flag.
 */
package com.velsabex.c1952d.chery.ui.wedget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.ui.fragments.CarStatusFragment;
import com.velsabex.c1952d.chery.utils.Logger;
import com.velsabex.protocol.socket.client.constant.ParamsKeyConstant;
import com.velsabex.protocol.utils.ConvertUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class CarStatusView extends FrameLayout {

    /**
     * Each run plays a one-second slide of the radar line. The slide starts one line-height above
     * its place and ends one parent-height below it. The runnable then reposts itself after 1000
     * ms, so it loops until stopScan removes it.
     */
    private Runnable mAnimation = new Runnable() {
        @Override
        public void run() {
            TranslateAnimation animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0F,
                    Animation.RELATIVE_TO_SELF, 0.0F,
                    Animation.RELATIVE_TO_SELF, -1.0F,
                    Animation.RELATIVE_TO_PARENT, 1.0F);
            animation.setDuration(1000);
            animation.setFillAfter(true);
            mRadiLineIv.startAnimation(animation);
            postDelayed(this, 1000);
        }
    };

    private ImageView mRadiLineIv;
    private ImageView mCenterCarIv;
    private ImageView mBgCarIv;
    private boolean mScanning;

    public static final String KEY_REFRESH_CAR_STATUS_DATA = "com.velsabex.c1952d.chery.ui.wedget.CarStatusView.key_data";

    private ImageView coverImage;
    private int coverImageWidth;
    private int coverImageHeight;

    public CarStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        inflate(getContext(), R.layout.view_car_status, this);
        coverImage = (ImageView) findViewById(R.id.car_status_cover);
        // The cover size is 250 x 457 dp converted to pixels; at density 2.0 this gives 500 x 914
        // px. These values size the overlay bitmap and the bounds of each overlay.
        coverImageWidth = (int) (250 * (getResources().getDisplayMetrics().density));
        coverImageHeight = (int) (457 * (getResources().getDisplayMetrics().density));

        mCenterCarIv = (ImageView) findViewById(R.id.iv_main_car_status_view_car);
        mBgCarIv = (ImageView) findViewById(R.id.iv_main_car_status_view_grid);
        // The grid and the radar line stay hidden until startScan shows them.
        mBgCarIv.setVisibility(INVISIBLE);
        mRadiLineIv = (ImageView) findViewById(R.id.iv_main_car_status_view_radi_line);
        mRadiLineIv.setVisibility(INVISIBLE);
        mFixImg = (ImageView) findViewById(R.id.iv_main_forbid_mode);
        mFixTxt = (TextView) findViewById(R.id.iv_main_forbid_txt);
    }

    /**
     * Keys that are not recognized, and the window key, add nothing to the list. The overlays are
     * drawn in the map's iteration order, so later overlays paint over earlier ones. If no key
     * adds an overlay, setStatusImage clears the canvas instead of drawing.
     */
    public void loadStatus(Map<String, Long> params) {
        ArrayList<Integer> carStatus = new ArrayList<Integer>();
        Iterator<Map.Entry<String, Long>> itr = params.entrySet().iterator();
        while(itr.hasNext()) {
            Map.Entry<String, Long> entry = (Map.Entry<String, Long>) itr.next();
            if(ParamsKeyConstant.DOOR_STATUS.equals(entry.getKey())) {
                carDoorStatus(carStatus,entry.getValue());
            } else if(ParamsKeyConstant.DOOR_LOCK_STATUS.equals(entry.getKey())) {
                carDoorLockStatus(carStatus,entry.getValue());
            } else if(ParamsKeyConstant.WINDOWS_STATUS.equals(entry.getKey())) {
                // 车窗状态不显示
            } else if(ParamsKeyConstant.TRUNK_STATUS.equals(entry.getKey())) {
                carTrunkStatus(carStatus,entry.getValue());
            }else if(ParamsKeyConstant.SKYLIGHT_STATUS.equals(entry.getKey())){
                carTopWindowStatus(carStatus,entry.getValue());
            }
        }

        setStatusImage(carStatus);
    }
    //错误状态-天窗未关提示
    public void carTopWindowStatus(ArrayList<Integer> carStatus,long status){

        // A value of 0 for this key adds its error overlay; any other value adds nothing.
        if(status==0){
            carStatus.add(R.drawable.img_car_status_err_tianchuang);
        }
    }
    public void showLoading(){

        findViewById(R.id.loading_progress).setVisibility(VISIBLE);
    }

    public boolean isShowing(){
        // Reports loading as showing only when the progress view is exactly VISIBLE; INVISIBLE and
        // GONE both count as not showing.
        return findViewById(R.id.loading_progress).getVisibility()==VISIBLE;
    }

    public void dismissLoading(){
        findViewById(R.id.loading_progress).setVisibility(GONE);

    }

    private void carTrunkStatus(ArrayList<Integer> carStatus,long status) {
        if (status == 0) {
            carStatus.add(R.drawable.img_car_status_err_weixiang);
        }
    }

    private void carWindowStatus(ArrayList<Integer> carStatus,long status) {
        // Bytes are signed, so a byte of 0x80 or above reads as negative and is flagged along with
        // values above 3.
        byte[] statusBytes = getStatusBytes(status);
        if (statusBytes[0] < 0 || statusBytes[0] > 3) {
            carStatus.add(R.drawable.img_car_status_err_zuoqianchechuang);
        }
        if (statusBytes[1] < 0 || statusBytes[1] > 3) {
            carStatus.add(R.drawable.img_car_status_err_youqianchechuang);
        }
        if (statusBytes[2] < 0 || statusBytes[2] > 3) {
            carStatus.add(R.drawable.img_car_status_err_zuohouchechuang);
        }
        if (statusBytes[3] < 0 || statusBytes[3] > 3) {
            carStatus.add(R.drawable.img_car_status_err_youhouchechuang);
        }
    }

    private void carDoorLockStatus(ArrayList<Integer> carStatus,long status) {
        // A value of exactly 1 skips all checks. Otherwise each zero byte at index 0 to 3 adds the
        // overlay for that position. If any position was zero, one more overlay is appended after
        // them. For example, a value whose byte 1 alone is zero adds youqianchemen2 and then
        // chesuo.
        if (status != 1) {
            byte[] statusBytes = getStatusBytes(status);
            boolean lock = true;
            if (statusBytes[0] == 0) {
                carStatus.add(R.drawable.img_car_status_err_zuoqianchemen2);
                lock = false;
            }
            if (statusBytes[1] == 0) {
                carStatus.add(R.drawable.img_car_status_err_youqianchemen2);
                lock = false;
            }
            if (statusBytes[2] == 0) {
                carStatus.add(R.drawable.img_car_status_err_zuohouchemen2);
                lock = false;
            }
            if (statusBytes[3] == 0) {
                carStatus.add(R.drawable.img_car_status_err_youhouchemen2);
                lock = false;
            }
            if (!lock) {
                carStatus.add(R.drawable.img_car_status_err_chesuo);
            }
        }
    }

    private void carDoorStatus(ArrayList<Integer> carStatus,long status) {
        // Each of bytes 0 to 3 that equals zero adds the overlay for that position; non-zero bytes
        // add nothing.
        byte[] statusBytes = getStatusBytes(status);
        if (statusBytes[0] == 0) {
            carStatus.add(R.drawable.img_car_status_err_zuoqianchemen);
        }
        if (statusBytes[1] == 0) {
            carStatus.add(R.drawable.img_car_status_err_youqianchemen);
        }
        if (statusBytes[2] == 0) {
            carStatus.add(R.drawable.img_car_status_err_zuohouchemen);
        }
        if (statusBytes[3] == 0) {
            carStatus.add(R.drawable.img_car_status_err_youhouchemen);
        }
    }

    private byte[] getStatusBytes(long status) {
        // The long is cut to its low 32 bits and written in hex, then padded on the left with
        // zeros to eight digits. For example, 0x101 gives "101", which becomes "00000101". A
        // negative int already has eight digits and gets no padding. Callers read indexes 0 to 3
        // of the converted result.
        String statusStr = Integer.toHexString((int)status);
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<8-statusStr.length();i++) {
            sb.append(0);
        }
        byte[] statusBytes = ConvertUtils.hexStringToBytes(sb.toString() + statusStr);
        return statusBytes;
    }

    public void clearCanvas() {
        // Erasing the pixels, rather than replacing the drawable, keeps the bitmap so the next
        // setStatusImage can reuse it.
        if (coverImage.getBackground() instanceof BitmapDrawable) {
            Bitmap newBmp = ((BitmapDrawable) coverImage.getBackground()).getBitmap();
            newBmp.eraseColor(Color.argb(0, 0, 0, 0));
        }
        coverImage.invalidate();
    }

    @SuppressLint("NewApi")
    private synchronized void setStatusImage(ArrayList<Integer> resList) {
        int len = resList.size();
        if (len!=0){
            Resources resources = getResources();
            BitmapDrawable bmp0 = (BitmapDrawable) resources.getDrawable(resList.get(0));
            Bitmap newBmp;
            Drawable newBg = coverImage.getBackground();
            if (!(newBg instanceof BitmapDrawable)) {
                // The bitmap is created only when the background is not already a BitmapDrawable.
                // It uses the cover size and the pixel config of the first overlay; otherwise the
                // existing bitmap is reused.
                newBmp = Bitmap.createBitmap(coverImageWidth, coverImageHeight, bmp0.getBitmap().getConfig());
            } else {
                newBmp = ((BitmapDrawable) newBg).getBitmap();
            }
            // Clears the previous overlays so that only the current list is shown.
            newBmp.eraseColor(Color.argb(0, 0, 0, 0));
            Canvas canvas = new Canvas(newBmp);

            for (Integer res : resList) {
                BitmapDrawable bmp01 = (BitmapDrawable) resources.getDrawable(res);
                // Each overlay is stretched to the full cover size, so all of them line up on the
                // same frame.
                bmp01.setBounds(0, 0, coverImageWidth, coverImageHeight);
                bmp01.draw(canvas);
                canvas.save(Canvas.ALL_SAVE_FLAG);
                canvas.restore();
            }


            if (newBg == null) {
                // A new BitmapDrawable is made only when the view had no background at all.
                newBg = new BitmapDrawable(newBmp);
            }

            // setBackground is used on SDK levels above 16, and the older setBackgroundDrawable is
            // used below that.
            if (Build.VERSION.SDK_INT > 16) {
                coverImage.setBackground(newBg);
            } else {
                coverImage.setBackgroundDrawable(newBg);
            }

            // When CarStatusFragment.forbidControl is set, the overlays are still drawn, but the
            // cover's visibility is left unchanged.
            if (!CarStatusFragment.forbidControl) {
                coverImage.setVisibility(VISIBLE);
                coverImage.invalidate();
            }
        } else {
            clearCanvas();
        }
    }

    public void onDestroy() {
        try {
            if (coverImage != null && coverImage.getBackground() instanceof BitmapDrawable) {
                BitmapDrawable bmp0 = (BitmapDrawable) coverImage
                        .getBackground();
                // The background is detached before the bitmap is recycled, so the view does not
                // draw a recycled bitmap. Any exception is only logged.
                coverImage.setBackgroundResource(0);
                bmp0.getBitmap().recycle();
            }

        } catch (Exception e) {
            Logger.e(e);
        }
    }
    //车状态雷达扫描
    public void startScan() {

        // The mScanning guard stops a second post of the runnable, which would run two animation
        // loops at once.
        if (!mScanning) {
            post(mAnimation);
            mCenterCarIv.setBackgroundResource(R.drawable.img_car_status_top_car);
            mBgCarIv.setVisibility(VISIBLE);
            mRadiLineIv.setVisibility(VISIBLE);
            mScanning = true;
        }
    }
   //停止雷达扫描
    public void stopScan() {
        if (mScanning) {
            // removeCallbacks stops the reposting loop, but it does not cancel a slide that is
            // already playing.
            mScanning = false;
            mCenterCarIv.setBackgroundResource(R.drawable.img_car_status_top_car);
            mBgCarIv.setVisibility(INVISIBLE);
            mRadiLineIv.setVisibility(INVISIBLE);
            removeCallbacks(mAnimation);
        }
    }

    private ImageView mFixImg;
    private TextView mFixTxt;


    public void showFixView(boolean b) {
        // Showing the fix view hides the status overlays. Hiding it makes the cover visible again
        // no matter what forbidControl is.
        if (b) {
            mFixImg.setVisibility(View.VISIBLE);
            mFixImg.setBackgroundResource(R.drawable.ic_car_fix_mode);
            mFixTxt.setVisibility(View.VISIBLE);
            coverImage.setVisibility(View.INVISIBLE);
        } else {
            mFixImg.setVisibility(View.GONE);
            mFixTxt.setVisibility(View.GONE);
            coverImage.setVisibility(View.VISIBLE);
            invalidate();
        }
    }

}
