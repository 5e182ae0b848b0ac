/*
 * Detects shakes from accelerometer readings and reports them through OnShakeListener. start picks
 * the linear-acceleration sensor, or else falls back to the raw accelerometer with a shorter
 * minimum gap and a higher threshold. It registers this object at game rate and then adjusts the
 * threshold by device manufacturer. Each onSensorChanged scales the change from the previous
 * reading into a speed and stores absolute axis values in a ShakeQueue. Over-threshold readings
 * spaced between MIN_TIME and MAX_DELAY are counted, and two of them fire onShake unless the queue
 * says Y dominated. stop uses the sensorManager fetched by start, so start must run first.
 */
package com.velsabex.c1952d.chery.logic.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

/**
 * Description:activity中创建监听对象，调用start(m_context)方法，即可开启监听，相应调用stop()即可停止监听
 * <p/>
 * 当设备支持线性加速计时，则使用TYPE_LINEAR_ACCELERATION监听类型来监听设备的摇动 否则使用 TYPE_ACCELEROMETER监听类型来监听设备的摇动
 * <p/>
 * FIXME：本类设置SPEED_SHAKE_HOLD来设置摇动力度的阀值，需要自己进行SPEED_SHAKE_HOLD阀值处理
 * <p/>
 */
@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class ShakeListener implements SensorEventListener {

    /**
     * 计数开始后的最长有效时间
     */
    private static final int UPTATE_INTERVAL_TIME = 3000;
    /**
     * 摇晃力度阀值
     */
    private static int SPEED_SHAKE_HOLD = 700; // 根据手机品牌适配阀值,见start()

    /**
     * 两次摇晃之间的最小时间间隔
     */
    private static int MIN_TIME = 150;// 根据传感器类型适配

    /**
     * 两次摇晃之间的最大时间间隔
     */
    private final static long MAX_DELAY = 2000;

    private SensorManager sensorManager;
    private Sensor sensor;
    /**
     * 是否已开始监听
     */
    private boolean isStart;

    /**
     * 摇晃时通知的对象
     */
    private OnShakeListener onShakeListener;
    /**
     * Time of the last over-threshold reading; every peak gap is measured from it, and it starts
     * at 0.
     */
    private long lastUpdateTime;
    /**
     * The previous raw reading starts at 0, so the first delta equals the first reading itself.
     */
    private float lastX;
    private float lastY;
    private float lastZ;
    /**
     * Time the current count began, or 0 when no count is running; used for the 3000 ms expiry.
     */
    private long lastCountTime;
    /**
     * Accepted peaks in the current window; reset to 0 once it reaches 2 or the window expires.
     */
    private int count = 0;

    /**
     * Absolute axis values collected since the last clear, used only for the direction check when
     * a shake completes.
     */
    private ShakeQueue queue = new ShakeQueue();

    /**
     * Description:开始监听，该方法，即开启传感器的监听线性加速器或者加速计
     */
    public void start(Context m_context) {
        // 获得传感器管理器
        sensorManager = (SensorManager) m_context
                .getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager != null) {
            // 获得线性加速器传感器
            sensor = sensorManager
                    .getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            // With no linear sensor, MIN_TIME becomes 50 and the threshold 1000; both are static,
            // so the change affects every instance from then on.
            if (sensor == null) {
                MIN_TIME = 50;
                SPEED_SHAKE_HOLD = 1000;
                // 获得加速计传感器
                sensor = sensorManager
                        .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }
        }
        // 注册事件监听
        if (sensor != null && !isStart) {
            // Clearing drops samples from an earlier session so they cannot sway the direction
            // check; isStart stops a second registration.
            queue.clear();
            sensorManager.registerListener(this, sensor,
                    SensorManager.SENSOR_DELAY_GAME);
            isStart = true;
        }


        // The manufacturer checks run after sensor selection, so a matching prefix overrides the
        // fallback threshold; for example, the second prefix ends at 1500 even on the
        // accelerometer path.
        String memo =
                (Build.MANUFACTURER + ":" + Build.MODEL).toLowerCase();

        // 按手机品牌调整阀值
        if (!TextUtils.isEmpty(memo)) {
            if (memo.startsWith("xiaomi")) {
                SPEED_SHAKE_HOLD = 1000;
            }
        }

        if (!TextUtils.isEmpty(memo)) {
            if (memo.startsWith("samsung")) {
                SPEED_SHAKE_HOLD = 1500;
            }
        }

    }

    /**
     * Description:停止监听
     */
    public void stop() {
        sensorManager.unregisterListener(this);
        isStart = false;
        queue.clear();
    }

    public void setOnShakeListener(OnShakeListener listener) {
        onShakeListener = listener;
    }

    /**
     * Description:摇晃监听接口
     */
    public interface OnShakeListener {
        /**
         * 摇晃监听
         */
        void onShake();
    }

    /**
     * 摇晃检测：合速度超过阀值且在时间间隔内连续出现两次，并且摇晃的主要方向不是Y轴时，即为摇晃
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Without a listener the event is dropped before lastX/lastY/lastZ or the queue are
        // updated.
        if (onShakeListener == null)
            return;

        float x = sensorEvent.values[0];
        float y = sensorEvent.values[1];
        float z = sensorEvent.values[2];

        //将现在的方向数据分别减去之前的，就可以得到XYZ三个方向的变化值
        float deltaX = x - lastX;//最新值 - 前值
        float deltaY = y - lastY;
        float deltaZ = z - lastZ;
        lastX = x;//保存当前值,为下次计算提供前值
        lastY = y;
        lastZ = z;

        // The speed is the length of the change vector divided by 150 and multiplied by 10000; a
        // change of (3,4,0) has length 5 and gives about 333, while a length of 10.5 gives exactly
        // 700.
        double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ
                * deltaZ)
                / 150.0 * 10000;//通过三个方向值的变化求出合速度
        //当三个方向合速度大于阀值SPEED_SHAKE_HOLD时,为一次摇晃
        float speedx = Math.abs(x);
        // The queue gets absolute values of the current reading, not of the deltas.
        float speedy = Math.abs(y);
        float speedz = Math.abs(z);
        //保存摇晃范围数据,判断时需要排除Y轴摇晃
        queue.add(speedx, speedy, speedz);

        if (speed >= SPEED_SHAKE_HOLD) {
            Log.d("", "speed == " + speed);
            long now = System.currentTimeMillis();
            // Because lastUpdateTime starts at 0, the first peak's delay far exceeds MAX_DELAY and
            // only sets the reference time.
            long delay = now - lastUpdateTime;
            lastUpdateTime = now;
            // From a cold start, three peaks are needed: peaks at 0, 400 and 900 ms count at 400
            // (count 1) and 900 (count 2, fires). Peaks closer than MIN_TIME still move
            // lastUpdateTime, so a continuous burst never counts.
            if (delay > MIN_TIME && delay <= MAX_DELAY) {//两次摇晃间隔时间大于最小延迟,且不大于最大延迟时计数
                if (count == 0)
                    lastCountTime = now;
                count++;
                if (count >= 2) {
                    // A Y-dominant result only suppresses the callback; the queue and count are
                    // still reset below.
                    ShakeQueue.MaxType maxType = queue.checkMaxType();
                    if (maxType != ShakeQueue.MaxType.Y) {
                        onShakeListener.onShake();
                    }
                    //清除摇晃加速度数据
                    queue.clear();
                    count = 0;
                }
            } else {
                // An out-of-range gap resets the count only when the count began more than 3000 ms
                // ago; otherwise a partial count survives.
                if (lastCountTime != 0 && now - lastCountTime > UPTATE_INTERVAL_TIME) {
                    //距离计数开始超过3秒,本次计数无效清零
                    lastCountTime = 0;
                    count = 0;
                    //清除摇晃加速度数据
                    queue.clear();
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

}
