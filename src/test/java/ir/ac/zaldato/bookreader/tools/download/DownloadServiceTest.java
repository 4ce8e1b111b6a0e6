/*
 * Checks that an interrupted download resumes to a byte-identical file, once through
 * DownloadService handling an intent and once through DownloadFileThread directly. Each case
 * fetches the expected bytes with a plain URL read and writes their first half to a file named
 * after the target plus "_part". It then runs the download and compares the final file with the
 * full bytes. The service reports through a ResultReceiver whose last Bundle carries the state.
 * The thread reports through its listener, where onComplete hands over the saved file and
 * onDownloadError fails the test.
 */
package ir.ac.zaldato.bookreader.tools.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static ir.ac.zaldato.bookreader.StubServerRule.waitFor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;

import ir.ac.zaldato.bookreader.StubServerRule;
import ir.ac.zaldato.bookreader.tools.WebUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    @Rule
    public final StubServerRule stub = new StubServerRule();

    /**
     * A plain read with no range header gives the whole body, which is what every resumed download
     * must end up equal to.
     */
    private static byte[] served(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void resumedDownloadEqualsTheServedFile() throws Exception {
        // Registers 1000 total, free and available blocks for external storage, so any free-space
        // query the download makes gets these figures.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        File dir = new File(Environment.getExternalStorageDirectory(), "guides");
        dir.mkdirs();
        // the file's server sends the rest from the range asked for; the covers' sends it whole
        for (String url : new String[]{WebUtil.serverUrl("http://portal.example/downloads/ResumeGuide.pdf"),
                WebUtil.serverUrl("http://books.example/Book/BookImage.aspx?ProductID=1")}) {
            byte[] served = served(url);
            // Half the served length, rounded down: a 1001-byte body leaves a 500-byte part file.
            Files.write(new File(dir, "guide.pdf_part").toPath(), Arrays.copyOf(served, served.length / 2));
            // A one-element array lets the anonymous receiver store a result the test method can
            // read afterwards.
            Bundle[] last = new Bundle[1];
            // With a null Handler, ResultReceiver.send calls onReceiveResult directly on the
            // sending thread, so last[0] is set by the time handleIntent returns.
            ResultReceiver receiver = new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    last[0] = resultData;
                }
            };
            // path names the folder under external storage and name the final file; the half file
            // written above sits under that name plus "_part".
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadService.class)
                    .putExtra("url", url).putExtra("path", "guides").putExtra("name", "guide.pdf").putExtra("receiver", receiver);
            // handleIntent runs the service's work on the test thread, so the assertions below
            // need no waiting.
            Robolectric.buildIntentService(DownloadService.class, intent).handleIntent();
            assertEquals(DownloadUtils.STATE_OK, last[0].getInt("state"));
            // The result must match the served bytes whether that server honoured the requested
            // range or sent the body from its start.
            assertArrayEquals(served, Files.readAllBytes(new File(dir, "guide.pdf").toPath()));
        }
    }

    @Test
    public void threadResumesACoverSentWholeAndNamesTheSavedFile() throws Exception {
        String url = WebUtil.serverUrl("http://books.example/Book/BookImage.aspx?ProductID=1");
        byte[] served = served(url);
        File dir = new File(Environment.getExternalStorageDirectory(), "covers");
        dir.mkdirs();
        // The half file again holds the first half of the served cover.
        Files.write(new File(dir, "1.png_part").toPath(), Arrays.copyOf(served, served.length / 2));
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        // Marks external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File[] saved = new File[1];
        // The DownloadFileInfo arguments are the URL, the folder under external storage and the
        // final file name.
        DownloadFileThread thread = new DownloadFileThread(RuntimeEnvironment.getApplication(), new DownloadFileInfo(url, "covers", "1.png"));
        thread.setListener(new DownloadFileThread.DownloadThreadListener() {
            @Override
            public void onProgress(int requestCode, int progress, int readed, int total) {
            }

            @Override
            public void onComplete(int requestCode, DownloadFileInfo downloadFileInfo, File file) {
                saved[0] = file;
            }

            @Override
            public void onDownloadError(int requestCode, DownloadFileInfo downloadFileInfo, int state) {
                fail("state " + state);
            }
        });
        // The result arrives only through the listener, so the test polls saved[0] rather than
        // reading a return value.
        thread.execute();
        waitFor(() -> saved[0] != null);
        // The file handed to onComplete is the final name, not the "_part" file.
        assertEquals(new File(dir, "1.png"), saved[0]);
        assertArrayEquals(served, Files.readAllBytes(saved[0].toPath()));
    }
}
