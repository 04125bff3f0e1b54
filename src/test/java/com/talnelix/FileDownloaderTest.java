/*
 * Drives FileDownloader against a local MockWebServer and records every status and progress
 * callback in lists that the assertions then read. The download helper points a downloader at the
 * server's /file.bin and blocks on a latch that the downloader's completion callback counts down.
 * It then returns the downloader so its final status can be checked. The tests cover a full body,
 * a cancel made from inside the progress callback, a 204 answer, and a target whose parent folder
 * doesn't exist.
 */
package com.talnelix;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FileDownloaderTest {

    /**
     * Gives each test its own folder, which JUnit removes afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();
    private final List<Integer> statuses = new ArrayList<>();
    private final List<Integer> progress = new ArrayList<>();
    /**
     * Read by the listener, so it must be set before download is called.
     */
    private boolean cancelOnProgress;

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Blocks until the fourth constructor argument runs. Everything the listener reported by then
     * is in statuses and progress.
     */
    private FileDownloader download(File to) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        FileDownloader downloader = new FileDownloader(server.url("/file.bin").toString(), to.getPath(), new FileDownloaderListener() {
            @Override
            public void onDownloadStatusChange(int state, FileDownloader d) {
                statuses.add(state);
            }

            @Override
            public void onProgressUpdate(int percent, FileDownloader d) {
                progress.add(percent);
                // Cancelling from the first progress report stops the transfer partway, and the
                // test expects it to end with status 2.
                if (cancelOnProgress) d.cancel();
            }
        }, done::countDown);
        // The 10-second limit makes a downloader that never signals completion fail the test
        // instead of hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return downloader;
    }

    @Test
    public void writesTheBodyReportingDownloadingThenDoneWithProgress() throws Exception {
        // 10000 bytes of value 7 are enough for several progress reports, and the file can't pass
        // the content check by being left as zeros.
        byte[] body = new byte[10000];
        Arrays.fill(body, (byte) 7);
        server.enqueue(new MockResponse().setBody(new Buffer().write(body)));
        File file = tmp.newFile();

        FileDownloader downloader = download(file);
        assertEquals(Arrays.asList(1, 3), statuses);
        assertEquals(3, downloader.getStatus());
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertTrue(progress.size() >= 3);
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // Each report must be strictly higher than the last, so a repeated percentage fails.
        for (int i = 1; i < progress.size(); i++) assertTrue(progress.get(i) > progress.get(i - 1));
    }

    @Test
    public void aDownloadCancelledMidwayEndsAsAnError() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[10000])));
        cancelOnProgress = true;
        FileDownloader downloader = download(tmp.newFile());
        assertEquals(Arrays.asList(1, 2), statuses);
        assertEquals(2, downloader.getStatus());
    }

    @Test
    public void anAnswerOtherThan200IsAnErrorAndAnUnwritableFileIsAFileError() throws Exception {
        // A 204 answer is refused before any download state: only 2 is reported, never 1.
        server.enqueue(new MockResponse().setResponseCode(204));
        FileDownloader refused = download(tmp.newFile());
        assertEquals(Arrays.asList(2), statuses);
        assertEquals(2, refused.getStatus());
        assertFalse(refused.isFileError());

        // Both downloads share one statuses list.
        statuses.clear();
        // The missing parent folder is never created, so the target file can't be opened.
        FileDownloader unwritable = download(new File(tmp.getRoot(), "missing/file.bin"));
        assertEquals(Arrays.asList(2), statuses);
        assertTrue(unwritable.isFileError());
        // Only the 204 request reached the server, so the unwritable target failed before any
        // request was sent.
        assertEquals(1, server.getRequestCount());
    }
}
