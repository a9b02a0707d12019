/*
 * Opens MainActivity with a "where" extra that selects its page. The tests check which URL its
 * WebView loads, how its WebViewClient handles links, and what shows without a network. The values
 * 2, 6 and 7 load bundled asset pages and 1 loads a page that needs the network. A separate test
 * checks HelpUsActivity's back button.
 */
package com.norlalin.mimobile.noti.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norlalin.mimobile.noti.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

/** J3 web pages and J4 help. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() runs the activity up to resumed, so the WebView has already been given its URL when
     * the test reads it.
     */
    private static MainActivity open(int where) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("where", where);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void bundledPagesLoadFromTheAssets() throws Exception {
        // The two arrays are parallel: wheres[i] must load pages[i] from the assets.
        int[] wheres = {2, 6, 7};
        String[] pages = {"helped.html", "detailContent.html", "yinsi.html"};
        for (int i = 0; i < wheres.length; i++) {
            MainActivity main = open(wheres[i]);
            WebView web = main.findViewById(R.id.wv_main);
            assertEquals("file:///android_asset/" + pages[i], shadowOf(web).getLastLoadedUrl());
            // Reading one byte proves the asset really exists, not only that its URL was
            // requested.
            try (InputStream page = main.getAssets().open(pages[i])) {
                assertTrue(page.read() >= 0);
            }
            main.findViewById(R.id.tv_title_main).performClick(); // no history: the title closes the page
            assertTrue(main.isFinishing());
        }
    }

    @Test
    public void appLinksOpenOtherAppsAndWebLinksStayInThePage() {
        MainActivity main = open(2);
        WebView web = main.findViewById(R.id.wv_main);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A tel: link returns true and is not loaded; instead an ACTION_VIEW intent carrying the
        // same URI is started.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("tel:10086", view.getDataString());
        // An https link also returns true, but the page loads it into the same WebView, so the
        // last loaded URL becomes that link.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://forum.example/type-38-7190.html"));
        assertEquals("https://forum.example/type-38-7190.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void remotePageOfflineShowsTheNoNetworkText() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means the device is offline when the screen opens.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = open(1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_nonet).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.wv_main).getVisibility());
    }

    @Test
    public void helpPageClosesOnBack() {
        HelpUsActivity help = Robolectric.buildActivity(HelpUsActivity.class).setup().get();
        help.findViewById(R.id.back_help).performClick();
        assertTrue(help.isFinishing());
    }
}
