/*
 * Asks the user for screen-capture permission. If it is granted, the resulting Intent goes to main
 * as the castintent extra and this activity closes; a refusal just closes it.
 */
package com.garsano.linksevice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.Log;

public class zhongzhuan extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("tag", "zhongzhuan create");
        MediaProjectionManager mProjectionManager = (MediaProjectionManager) getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // No request is made in this case, so onActivityResult never runs for it.
        if (mProjectionManager == null) {
            Log.d("Tag", "截屏服务不可用");
            return;
        }
        // Request code 4 matches this result up with the request in onActivityResult.
        startActivityForResult(mProjectionManager.createScreenCaptureIntent(), 4);
    }

    //系统回调传出截屏参数
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("tag","requestcode:"+requestCode);
        if (requestCode == 4 && resultCode == RESULT_OK) {
            // Finishing after main starts removes this screen from the back stack.
            startActivity(new Intent(this, main.class).putExtra("castintent", data));
            finish();
        } else if (requestCode == 4) {//拒绝截屏权限：关闭中转页
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
