/*
 * Downloads one URL into saveDir/fileName on an AsyncTask worker thread, using a client built from
 * r9 classes with three 20000 ms duration settings. An interceptor replaces each response body
 * with ProgressResponseBody, whose source counts bytes as they are consumed. The copy loop in
 * doInBackground therefore drives the onProgress callbacks. The listener then receives onComplete
 * after the whole body is written, or onError on an IOException. All three callbacks run on the
 * worker thread, not the UI thread.
 */
package net.zendezo;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import ea.e_2;
import ea.g_2;
import ea.j_2;
import ea.o_2;
import r9.a0_2;
import r9.c0_2;
import r9.d0_2;
import r9.w_2;
import r9.x_2;
import r9.y_2;

public class FileDownloadTask extends AsyncTask {
    private String url;
    private String saveDir;
    private String fileName;
    public DownloadListener listener;

    public FileDownloadTask(String url, String saveDir, String fileName, DownloadListener listener) {
        this.url = url;
        this.saveDir = saveDir;
        this.fileName = fileName;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            y_2 client = new y_2.a_2()
                    .a(new w_2() {
                        @Override
                        public c0_2 a(w_2.a_2 chain) {
                            // The interceptor proceeds with the chain's request, then rebuilds the
                            // response around the wrapped body so that every read passes through
                            // the byte counter.
                            c0_2 originalResponse = chain.a(chain.b());
                            return originalResponse.O()
                                    .b(new ProgressResponseBody(originalResponse.b(), listener))
                                    .c();
                        }
                    })
                    .I(20000L, TimeUnit.MILLISECONDS)
                    .c(20000L, TimeUnit.MILLISECONDS)
                    .K(20000L, TimeUnit.MILLISECONDS)
                    .b();

            a0_2 request = new a0_2.a_2().h(url).b();

            c0_2 response = client.z(request).b();
            d0_2 body = response.b();
            inputStream = body.b();
            // Missing parent directories are created. The mkdirs result is not checked, so a
            // directory that cannot be made surfaces as an IOException from FileOutputStream and
            // reaches onError.
            File file = new File(saveDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            File outputFile = new File(saveDir, fileName);
            // FileOutputStream opened without append truncates any existing file of the same name.
            outputStream = new FileOutputStream(outputFile);
            inputStream.available();
            // The body is copied in 2048-byte chunks, and each read triggers one onProgress call
            // through the wrapped source.
            byte[] buffer = new byte[2048];
            int len;

            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            // Called only after read returns -1, meaning the entire body has been written.
            listener.onComplete();
        } catch (IOException e) {
            e.printStackTrace();
            listener.onError(e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Always returns null; outcomes are reported only through the listener.
        return null;
    }

    // 包装响应体，在读取时回报下载进度
    private static class ProgressResponseBody extends d0_2 {

        private final d0_2 delegate;
        private final DownloadListener listener;
        /**
         * The buffered source is created once and cached, so repeated n() calls share one counting
         * source and one running total.
         */
        private g_2 bufferedSource;

        ProgressResponseBody(d0_2 delegate, DownloadListener listener) {
            this.delegate = delegate;
            this.listener = listener;
        }

        @Override
        public x_2 l() {
            return delegate.l();
        }

        @Override
        public long j() {
            return delegate.j();
        }

        @Override
        public g_2 n() {
            if (bufferedSource == null) {
                bufferedSource = o_2.b(wrapSource(delegate.n()));
            }
            return bufferedSource;
        }

        private ea.a0_2 wrapSource(ea.a0_2 source) {
            return new j_2(source) {
                // The running total belongs to this wrapped source and accumulates across reads.
                long totalRead = 0L;

                @Override
                public long D(e_2 sink, long byteCount) {
                    long readSize = super.D(sink, byteCount);
                    // A -1 end-of-stream result adds nothing. For example, with j() = 4000, reads
                    // of 2048 and then 1952 report 51 (204800 / 4000, truncated) and then 100, and
                    // the final -1 read reports 100 again.
                    totalRead += readSize != -1 ? readSize : 0;
                    listener.onProgress((int) (totalRead * 100 / delegate.j()));
                    return readSize;
                }
            };
        }
    }
}
