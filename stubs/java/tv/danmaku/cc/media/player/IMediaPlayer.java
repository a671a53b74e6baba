/*
 * Stand-in for the live player SDK's player interface (a player is not rebuilt here): only the
 * nested listener types that CCLive implements, with the signatures it overrides.
 */
package tv.danmaku.cc.media.player;

import java.nio.ByteBuffer;
import java.util.List;

public interface IMediaPlayer {
    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnRawDecodeListener {
        void onRawImageAvailable(ByteBuffer y, int yStride, ByteBuffer cb, int cbStride,
                                 ByteBuffer cr, int crStride, int width, int height,
                                 int pixFmt, int flags);
    }

    interface OnRequestUpdateTexture {
        void onRequestUpdateTexture();
    }

    interface onGetVbrListListener {
        void setVbrList(List<String> vbrList, String curBr);
    }

    interface onNotifyIsFreeStreamListener {
        void notifyIsFreeStream(int isFree);
    }

    interface onReportStatics {
        void reportHttpStatics(String videoUrl);
    }
}
