package ir.ac.zaldato.bookreader.fragments;

import static org.junit.Assert.assertEquals;
import static ir.ac.zaldato.bookreader.StubServerRule.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import ir.ac.zaldato.bookreader.MainActivity;
import ir.ac.zaldato.bookreader.R;
import ir.ac.zaldato.bookreader.StubServerRule;
import ir.ac.zaldato.bookreader.model.PersonInfo;
import ir.ac.zaldato.bookreader.tools.DownloadHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

/** The test page of the download button, against the stand-in server (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class TestFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final StubServerRule stub = new StubServerRule();

    @Test
    public void eachButtonDownloadsItsOwnFileAndOpensIt() throws Exception {
        PersonInfo person = new PersonInfo();
        person.userId = 1;
        person.token = "t";
        person.save(context);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.navManager.goTo(TestFragment.class);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.testDownBtn1).performClick();
        activity.findViewById(R.id.testDownBtn2).performClick();
        DownloadHelper helper = DownloadHelper.instance(context);
        waitFor(() -> helper.get(1).fileSize > 0 && helper.get(1).isCompleted() && helper.get(2).fileSize > 0 && helper.get(2).isCompleted());
        assertEquals("%PDF", new String(Files.readAllBytes(helper.get(1).getFile().toPath()), 0, 4));
        assertEquals("PK", new String(Files.readAllBytes(helper.get(2).getFile().toPath()), 0, 2));

        activity.findViewById(R.id.testDownBtn2).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(helper.get(2).getFile().getName(), opened.getData().getLastPathSegment());
    }
}
