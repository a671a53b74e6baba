/*
 * Stand-in for the live player SDK's file provider (a player is not rebuilt here): only the
 * callback through which the player reads a local video that the game supplies.
 */
package tv.danmaku.cc.media.player.misc;

import java.io.File;
import java.io.IOException;

public class EncodeFileProvider {
    public interface EncodeFileCallback {
        long getSize(File file) throws IOException;

        int read(long offset, byte[] buffer, int offset2, int buffersize);

        void close() throws IOException;
    }
}
