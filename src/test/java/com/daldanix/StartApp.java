/*
 * Drives the app screen by screen: after setting up an activity it runs the main looper, polls for
 * the next started intent, prints any new dialog, then builds the activity that intent names and
 * repeats. The walk ends when no intent with a component turns up in time. Both screen and dialog
 * output go through texts(). Across rounds only the current activity and the last dialog printed
 * are kept.
 */
package com.daldanix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.daldanix.login.abstracts.LauncherActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command (not part of `mvn test`): launches LauncherActivity under Robolectric against the
 * stand-in server, starts each activity the app asks for as Android would, and prints each screen it reaches
 * (activity name and visible texts) until the app waits for input.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // setup() runs the activity through create, start, resume and becoming visible, so its
        // window holds a laid-out view tree before show() reads it.
        Activity current = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        show(current);
        Dialog shownDialog = null;
        while (true) {
            Intent next = null;
            // the app works on background threads; wait until it starts another screen or stays put
            for (int i = 0; i < 60 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                next = nextStarted(current);
                // The sleep runs only while nothing has been started, so at most 60 rounds of 100
                // ms give each screen about six seconds.
                if (next == null) Thread.sleep(100);
            }
            // getLatestDialog gives only the newest dialog. Comparing it with shownDialog prints
            // each dialog once, and only while it is still showing.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
                shownDialog = dialog;
                System.out.println("[dialog] " + String.join(" | ", texts(dialog.getWindow().getDecorView())));
            }
            // An intent with no component, such as an implicit one for another app, has no class
            // to build, so it also ends the walk.
            if (next == null || next.getComponent() == null) {
                System.out.println("== waiting for input on " + current.getClass().getName());
                return;
            }
            Class<? extends Activity> cls =
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // The intent is passed on so the new activity sees its extras. The previous activity
            // is left as it is.
            current = Robolectric.buildActivity(cls, next).setup().get();
            show(current);
        }
    }

    private static Intent nextStarted(Activity activity) {
        // getNextStartedActivity removes the intent it returns. Starts made from the activity come
        // first; starts made through the application context are only seen when the activity has
        // none.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        return intent;
    }

    private static void show(Activity activity) {
        // Idling first runs posted work, such as view updates, before the texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getClass().getName());
        for (String text : texts(activity.getWindow().getDecorView())) System.out.println("   " + text);
    }

    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE hides its whole subtree, so none of its children's texts are
        // collected.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Buttons and edit fields are TextViews too, so their labels and typed text are
            // listed. Blank texts are dropped.
            if (text != null && text.toString().trim().length() > 0) out.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recursing in child order lists texts depth first, in the order of the view tree.
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
