// Stand-in for the host platform's TempFileCacheDownloadable: a temp file's content by its URL.
package kd.bos.cache.tempfile;

import java.io.InputStream;

public interface TempFileCacheDownloadable {
    Content getContentByUrl(String url);

    /** A temp file: its name, length and data. */
    class Content {
        private final String filename;
        private final long length;
        private final InputStream inputStream;

        public Content(String filename, long length, InputStream inputStream) {
            this.filename = filename;
            this.length = length;
            this.inputStream = inputStream;
        }

        public String getFilename() {
            return filename;
        }

        public long getLength() {
            return length;
        }

        public InputStream getInputStream() {
            return inputStream;
        }
    }
}
