package ir.ac.zaldato.bookreader.tools.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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

    @Test
    public void resumedDownloadEqualsTheServedFile() throws Exception {
        String url = WebUtil.serverUrl("http://portal.example/downloads/ResumeGuide.pdf");
        byte[] served;
        try (InputStream in = new URL(url).openStream()) {
            served = in.readAllBytes();
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "guides");
        dir.mkdirs();
        Files.write(new File(dir, "guide.pdf_part").toPath(), Arrays.copyOf(served, served.length / 2));
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        Bundle[] last = new Bundle[1];
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                last[0] = resultData;
            }
        };
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadService.class)
                .putExtra("url", url).putExtra("path", "guides").putExtra("name", "guide.pdf").putExtra("receiver", receiver);
        Robolectric.buildIntentService(DownloadService.class, intent).handleIntent();
        assertEquals(DownloadUtils.STATE_OK, last[0].getInt("state"));
        assertArrayEquals(served, Files.readAllBytes(new File(dir, "guide.pdf").toPath()));
    }
}
