/*
 * Adapts a DataSource to java.io.InputStream. Every read overload funnels into read(byte[], int,
 * int), which opens the source with the stored DataSpec on first use and then passes reads
 * straight through. close closes the source only once, and any read after that fails a state
 * check.
 */
package unnamed;

import androidx.media3.common.util.Assertions;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;
import java.io.InputStream;

public final class DataSourceInputStream extends InputStream {
    public final DataSpec dataSpec;
    public boolean opened = false;
    public boolean closed = false;
    /**
     * A reused one-byte buffer for the no-argument read, so that read does not allocate on each
     * call.
     */
    public final byte[] singleByte = new byte[1];
    public final DataSource upstream;

    @Override // java.io.InputStream
    public final int read(byte[] bArr) throws IOException {
        return read(bArr, 0, bArr.length);
    }

    @Override // java.io.InputStream
    public final int read() throws IOException {
        if (read(this.singleByte, 0, 1) == -1) {
            return -1;
        }
        // Masking with 255 maps the signed byte to 0..255 and keeps -1 free to mean end of stream;
        // for example, byte -1 is returned as 255.
        return this.singleByte[0] & 255;
    }

    public DataSourceInputStream(DataSource dataSource, DataSpec dataSpec) {
        this.upstream = dataSource;
        this.dataSpec = dataSpec;
    }

    @Override // java.io.InputStream, java.io.Closeable, java.lang.AutoCloseable
    public final void close() throws IOException {
        // Repeated close calls do nothing. closed is set only after upstream.close returns, so if
        // that call throws, a later close tries again.
        if (this.closed) {
            return;
        }
        this.upstream.close();
        this.closed = true;
    }

    @Override // java.io.InputStream
    public final int read(byte[] bArr, int i, int i2) throws IOException {
        // Assertions.checkState throws IllegalStateException once the stream has been closed.
        Assertions.checkState(!this.closed);
        boolean z = this.opened;
        DataSource dataSource = this.upstream;
        // the upstream source is opened lazily on the first read
        if (!z) {
            dataSource.open(this.dataSpec);
            this.opened = true;
        }
        int readResult = dataSource.read(bArr, i, i2);
        if (readResult == -1) {
            return -1;
        }
        return readResult;
    }
}
