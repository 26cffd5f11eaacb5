/* Stand-in for the log viewer library (com.weijiaxing.logviewer), which no registry serves: an
 * activity that shows what `logcat -d` prints for this app, or why it could not run. */
package com.weijiaxing.logviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class LogcatActivity extends Activity {
    private TextView mText;

    public static void launch(Context context) {
        Intent intent = new Intent(context, LogcatActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mText = new TextView(this);
        mText.setTextIsSelectable(true);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(mText);
        setContentView(scroll);
        mText.setText(readLog());
    }

    private String readLog() {
        StringBuilder log = new StringBuilder();
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "--pid=" + android.os.Process.myPid()});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                log.append(line).append('\n');
            }
            reader.close();
        } catch (Exception e) {
            log.append("logcat could not run: ").append(e);
        }
        return log.toString();
    }
}
