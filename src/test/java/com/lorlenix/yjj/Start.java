/*
 * Launches MainActivity once under Robolectric and prints its state instead of asserting. It
 * prints the loaded URL, the class bound as the lorlenixApp JavaScript interface, the user agent,
 * the requested orientation and the permissions asked for, then the view tree below the content
 * root.
 */
package com.lorlenix.yjj;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: launches MainActivity under Robolectric (its host here), with the url extra from
 * -Durl when given, and prints what the screen shows. Run: mvn -q test -Dtest=Start -Durl=...
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Intent intent = new Intent();
        String url = System.getProperty("url");
        // An empty url property counts as absent, leaving the intent without the extra.
        if (url != null && !url.isEmpty()) {
            intent.putExtra("url", url);
        }
        // setup() drives the activity through create, start and resume, so the page load and
        // permission request have already run when the shadows are read.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        ShadowWebView webView = shadowOf(activity.webView);
        System.out.println("MainActivity");
        System.out.println("  WebView url: " + webView.getLastLoadedUrl());
        System.out.println("  bridge: " + webView.getJavascriptInterface("lorlenixApp").getClass().getName()
                + " as lorlenixApp");
        System.out.println("  user agent: " + activity.webView.getSettings().getUserAgentString());
        System.out.println("  orientation requested: " + activity.getRequestedOrientation());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // A null request means nothing was asked.
        System.out.println("  permissions asked: " + (asked == null ? "none" : String.join(", ", asked.requestedPermissions)));
        printViews(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
        // The activity is torn down in lifecycle order.
        controller.pause().stop().destroy();
    }

    /**
     * Prints one line per view, depth first, two more spaces per level. Views without an id show a
     * blank name, and anything not VISIBLE prints as hidden.
     */
    private static void printViews(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        System.out.println(indent + view.getClass().getSimpleName() + " " + id
                + (view.getVisibility() == View.VISIBLE ? " visible" : " hidden"));
        // A WebView's own children are skipped.
        if (view instanceof ViewGroup && !(view instanceof android.webkit.WebView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
