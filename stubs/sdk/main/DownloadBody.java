/*
 * Stand-in for the host SDK's streamed response body.
 */
package sdk.main;

import java.io.IOException;
import java.io.InputStream;

public class DownloadBody {
    private final InputStream stream;

    public DownloadBody(InputStream stream) {
        this.stream = stream;
    }

    public InputStream in() throws IOException {
        return stream;
    }
}
