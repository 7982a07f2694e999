package com.qualavio.bell.activity;

import android.content.Intent;
import android.widget.TextView;

import com.qualavio.bell.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WebAndTipsTest {

    @Test
    public void webPageShowsTitleAndLoadsItsAsset() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebCommonActivity.class).putExtra("type", "privacyPolicy");
        WebCommonActivity activity = Robolectric.buildActivity(WebCommonActivity.class, intent).setup().get();
        assertEquals("隐私政策", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        String url = Shadows.shadowOf((android.webkit.WebView) activity.findViewById(R.id.wv_content)).getLastLoadedUrl();
        assertEquals("file:///android_asset/www/privacy-policy-v2.2.htm", url);
        // Opening the asset throws an IOException when the file the URL names is not packaged, so
        // this also proves the page exists.
        activity.getAssets().open("www/privacy-policy-v2.2.htm").close();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void webPageWithoutTypeCloses() {
        assertTrue(Robolectric.buildActivity(WebCommonActivity.class).setup().get().isFinishing());
    }

    @Test
    public void userTipsShowsThreeTextsAndClosesOnBack() {
        UserTipsActivity activity = Robolectric.buildActivity(UserTipsActivity.class).setup().get();
        assertTrue(((TextView) activity.findViewById(R.id.tv_pwd_desc)).getText().toString().contains("常设密码"));
        assertTrue(((TextView) activity.findViewById(R.id.tv_voice_desc)).getText().toString().contains("对讲开门"));
        assertTrue(((TextView) activity.findViewById(R.id.tv_house_desc)).getText().toString().contains("房屋认证码"));
        com.qualavio.bell.TestSupport.click(activity.findViewById(R.id.iv_left_btn));
        assertTrue(activity.isFinishing());
    }
}
