/*
 * Stand-in for zxing's CaptureActivity (com.google.zxing.activity). The camera scan is a device
 * and is not rebuilt: the label's code is typed into a text box instead. Like the scanner, it
 * ends with RESULT_OK and the code in the String extra "result" (read by BindNewDeviceActivity).
 */
package com.google.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {

    private EditText codeEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("扫一扫");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        codeEt = new EditText(this);
        codeEt.setHint("请输入设备标签上的编码");
        codeEt.setSingleLine(true);
        layout.addView(codeEt, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button okBtn = new Button(this);
        okBtn.setText("确定");
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();
            }
        });
        layout.addView(okBtn, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(layout);
    }

    /** An empty box is refused; otherwise the code goes back to the caller. */
    private void onConfirm() {
        String code = codeEt.getText().toString().trim();
        if (code.length() == 0) {
            codeEt.setError("编码不能为空");
            return;
        }
        Intent data = new Intent();
        data.putExtra("result", code);
        setResult(RESULT_OK, data);
        finish();
    }
}
