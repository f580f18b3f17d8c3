/*
 * Downloads one URL into saveDir/fileName on an AsyncTask worker thread, using a client built from
 * okhttp3 classes with three 20000 ms duration settings. An interceptor replaces each response body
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

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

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
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Interceptor.Chain chain) throws IOException {
                            // The interceptor proceeds with the chain's request, then rebuilds the
                            // response around the wrapped body so that every read passes through
                            // the byte counter.
                            Response originalResponse = chain.proceed(chain.request());
                            return originalResponse.newBuilder()
                                    .body(new ProgressResponseBody(originalResponse.body(), listener))
                                    .build();
                        }
                    })
                    .readTimeout(20000L, TimeUnit.MILLISECONDS)
                    .connectTimeout(20000L, TimeUnit.MILLISECONDS)
                    .writeTimeout(20000L, TimeUnit.MILLISECONDS)
                    .build();

            Request request = new Request.Builder().url(url).build();

            Response response = client.newCall(request).execute();
            ResponseBody body = response.body();
            if (!response.isSuccessful()) {
                body.close();
                throw new IOException("Unexpected HTTP status " + response.code());
            }
            inputStream = body.byteStream();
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
    private static class ProgressResponseBody extends ResponseBody {

        private final ResponseBody delegate;
        private final DownloadListener listener;
        /**
         * The buffered source is created once and cached, so repeated source() calls share one counting
         * source and one running total.
         */
        private BufferedSource bufferedSource;

        ProgressResponseBody(ResponseBody delegate, DownloadListener listener) {
            this.delegate = delegate;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() {
            return delegate.contentLength();
        }

        @Override
        public BufferedSource source() {
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(wrapSource(delegate.source()));
            }
            return bufferedSource;
        }

        private okio.Source wrapSource(okio.Source source) {
            return new ForwardingSource(source) {
                // The running total belongs to this wrapped source and accumulates across reads.
                long totalRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long readSize = super.read(sink, byteCount);
                    // A -1 end-of-stream result adds nothing. For example, with contentLength() = 4000, reads
                    // of 2048 and then 1952 report 51 (204800 / 4000, truncated) and then 100, and
                    // the final -1 read reports 100 again.
                    totalRead += readSize != -1 ? readSize : 0;
                    long length = delegate.contentLength();
                    if (length > 0) {
                        listener.onProgress((int) (totalRead * 100 / length));
                    }
                    return readSize;
                }
            };
        }
    }
}
