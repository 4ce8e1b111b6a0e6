/*
 * Drives the test page of MainActivity through its two download buttons against the server held by
 * StubServerRule. A user with an id and token is saved before the activity is built. The test then
 * navigates to TestFragment and stops the server so that the first click on button 1 fails. It
 * restarts the server on the same port and clicks both buttons, then checks each finished file's
 * leading bytes. A further click on button 2 must start an ACTION_VIEW intent for its downloaded
 * file.
 */
package ir.ac.zaldato.bookreader.fragments;

import static org.junit.Assert.assertEquals;
import static ir.ac.zaldato.bookreader.StubServerRule.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.thin.downloadmanager.ThinDownloadManager;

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

import stubserver.StubServer;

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
        // Runs the main looper so the fragment change from goTo takes effect and the download
        // buttons exist before findViewById looks them up.
        shadowOf(Looper.getMainLooper()).idle();
        DownloadHelper helper = DownloadHelper.instance(context);
        // The port is kept so the server started again afterwards listens where the helper's
        // requests already go.
        int port = stub.server.port();
        stub.server.stop(); // the first try finds no server and fails
        activity.findViewById(R.id.testDownBtn1).performClick();
        // waitFor polls until the helper's entry for id 1 reports STATUS_NOT_FOUND, the state the
        // failed try leaves behind.
        waitFor(() -> helper.state(helper.get(1)) == ThinDownloadManager.STATUS_NOT_FOUND);
        Thread.sleep(100); // its failure reaches the main thread
        // Runs whatever the failure posted to the main thread before the retry click.
        shadowOf(Looper.getMainLooper()).idle();
        stub.server = StubServer.start(port);
        activity.findViewById(R.id.testDownBtn1).performClick();
        activity.findViewById(R.id.testDownBtn2).performClick();
        // Both entries must report a nonzero size and be completed; checking only one entry could
        // let the asserts below read a file still being written.
        waitFor(() -> helper.get(1).fileSize > 0 && helper.get(1).isCompleted() && helper.get(2).fileSize > 0 && helper.get(2).isCompleted());
        // The first four bytes of a PDF are "%PDF" and the first two of a zip archive are "PK", so
        // these checks tell the two downloads apart without knowing their lengths.
        assertEquals("%PDF", new String(Files.readAllBytes(helper.get(1).getFile().toPath()), 0, 4));
        assertEquals("PK", new String(Files.readAllBytes(helper.get(2).getFile().toPath()), 0, 2));

        // Clicking button 2 once its file is complete opens the file instead of downloading it
        // again; the intent's data must end in that file's name.
        activity.findViewById(R.id.testDownBtn2).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(helper.get(2).getFile().getName(), opened.getData().getLastPathSegment());
    }
}
