/*
 * Opens TutorialActivity as on a first launch, which starts a restore-database service when a
 * notebook exists. The test pages through four pages and checks that each video page's button
 * starts TutorialVideoActivity on a raw clip the app ships. On the last page it taps the done
 * label and checks that the activity closes only after the TextDataService restore it started has
 * run. A second case clears all notebooks, so no restore is started and done closes the tutorial
 * at once.
 */
package com.galdador.android.acernote.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.TestBooks;
import com.galdador.android.acernote.database.TextDataService;

import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Before
    public void setUp() throws Exception {
        TestBooks.clear();
        TestBooks.make("Trip", 1);
    }

    @Test
    public void firstLaunchPagesToVideoAndClosesAfterRestore() throws Exception {
        // As Portal starts it on a first launch.
        Intent start = new Intent().setClassName("com.galdador.android.acernote",
                "com.galdador.android.acernote.ui.TutorialActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        ActivityController<TutorialActivity> controller =
                Robolectric.buildActivity(TutorialActivity.class, start).setup();
        TutorialActivity activity = controller.get();
        // Setup already started the restore service; its intent is kept so the same service can be
        // run later.
        Intent restore = shadowOf(activity).getNextStartedService();
        assertEquals(TextDataService.INTENT_RESTORE_DATABASE, restore.getAction());

        ViewPager pager = (ViewPager) activity.findViewById(R.id.tutorial_viewpager);
        TextView label = (TextView) activity.findViewById(R.id.tutorial_textview);
        ViewGroup dots = (ViewGroup) activity.findViewById(R.id.tutorial_viewgroup);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, dots.getChildCount());
        // The done label stays hidden until the last page.
        assertEquals(View.INVISIBLE, label.getVisibility());

        // Each video page's button plays a clip that the app ships.
        String[] clips = activity.getResources().getStringArray(R.array.tutorial_youtube_video_ids);
        for (int page = 1; page <= 3; page++) {
            pager.setCurrentItem(page);
            pager.findViewWithTag(clips[page - 1]).performClick();
            Intent play = shadowOf(activity).getNextStartedActivity();
            assertEquals(TutorialVideoActivity.class.getName(), play.getComponent().getClassName());
            VideoView video = (VideoView) Robolectric.buildActivity(TutorialVideoActivity.class, play)
                    .setup().get().findViewById(R.id.tutorial_play_video_videoview);
            // The video path is an android.resource URI: the package name is its authority and the
            // raw resource's name is its last segment.
            Uri uri = Uri.parse(shadowOf(video).getVideoPath());
            assertEquals(ContentResolver.SCHEME_ANDROID_RESOURCE, uri.getScheme());
            assertEquals(activity.getPackageName(), uri.getAuthority());
            // getIdentifier returns 0 when the package has no raw resource of that name.
            int raw = activity.getResources().getIdentifier(uri.getLastPathSegment(), "raw", uri.getAuthority());
            assertTrue(raw != 0);
            try (InputStream in = activity.getResources().openRawResource(raw)) {
                // Reading at least one byte shows the clip resource is not empty.
                assertTrue(in.read() >= 0);
            }
            // Opening the video screen has started playback.
            assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        }

        // Index 3 is the last page, where the done label appears.
        pager.setCurrentItem(3);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(activity.getString(R.string.tutorial_done), label.getText().toString());

        // Done waits for the index rebuild that the tutorial started.
        label.performClick();
        // After done, the tutorial is already marked as opened but keeps running until the restore
        // finishes.
        assertFalse(activity.isFinishing());
        assertTrue(NoteUtil.isToturialOpened(activity));
        ServiceController<TextDataService> index =
                Robolectric.buildService(TextDataService.class, restore).create();
        index.startCommand(0, 1);
        // Idles and sleeps up to 500 times 10 ms, about five seconds, until the activity reacts to
        // the finished restore.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(activity.isFinishing());
        index.destroy();
        controller.pause().stop().destroy();
    }

    @Test
    public void firstLaunchWithNoBooksClosesOnDone() throws Exception {
        // Clears the notebook setUp made, so this run starts with no books.
        TestBooks.clear();
        ActivityController<TutorialActivity> controller =
                Robolectric.buildActivity(TutorialActivity.class).setup();
        TutorialActivity activity = controller.get();
        // no book, so no index rebuild to wait for
        assertEquals(null, shadowOf(activity).getNextStartedService());

        ((ViewPager) activity.findViewById(R.id.tutorial_viewpager)).setCurrentItem(3);
        activity.findViewById(R.id.tutorial_textview).performClick();
        // With no restore to wait for, done finishes the activity straight away.
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }
}
