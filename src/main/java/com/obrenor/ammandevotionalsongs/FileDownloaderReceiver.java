/*
 * Turns each FileDownloader result into a state change on the service's cache map and, except for
 * CANCELLED, into a matching broadcast from AudioCacheService. Every branch first reads FROM_URI
 * and skips a missing, empty or unknown URI before touching any state. As a result, a stale result
 * never creates or revives an entry.
 */
package com.obrenor.ammandevotionalsongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver
{
    /**
     * Maps FileDownloader broadcasts onto cache item states and re-broadcasts them under this
     * service's own actions.
     */
    final AudioCacheService service;

    public FileDownloaderReceiver(AudioCacheService service)
    {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // This test stands apart from the else-if chain below. The actions are distinct strings,
        // so at most one branch still runs per broadcast.
        if ("com.obrenor.ammandevotionalsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String uri = intent.getStringExtra("com.obrenor.ammandevotionalsongs.extra.FROM_URI");
            // URIs the current map does not contain are ignored. This covers downloads that finish
            // after a load has replaced the map.
            if ((uri != null) && (uri.length() > 0) && (this.service.cacheMap.contains(uri)))
            {
                String path = intent.getStringExtra("com.obrenor.ammandevotionalsongs.extra.TO_PATH");
                this.service.cacheMap.setState(uri, CacheState.DOWNLOADING);
                this.service.broadcastDownloading(uri, path);
            }
        }
        if ("com.obrenor.ammandevotionalsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String uri = intent.getStringExtra("com.obrenor.ammandevotionalsongs.extra.FROM_URI");
            if ((uri != null) && (uri.length() > 0) && (this.service.cacheMap.contains(uri)))
            {
                // TO_PATH was copied from the download request into the result, so it names the
                // file FileDownloader actually wrote.
                String path = intent.getStringExtra("com.obrenor.ammandevotionalsongs.extra.TO_PATH");
                // The item is marked persisted before its state changes, so a listener reacting to
                // DOWNLOADED already sees it persisted.
                this.service.cacheMap.setPersisted(uri, true);
                this.service.cacheMap.setState(uri, CacheState.DOWNLOADED);
                // AUTOPLAY also travels back from the original request. It is false when the
                // request did not set it.
                boolean autoplay = intent.getBooleanExtra("com.obrenor.ammandevotionalsongs.extra.AUTOPLAY", false);
                this.service.broadcastDownloaded(uri, path, autoplay);
            }
        } else if ("com.obrenor.ammandevotionalsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
            // Only the state changes for a cancel. The persisted flag stays as it was.
            String uri = intent.getStringExtra("com.obrenor.ammandevotionalsongs.extra.FROM_URI");
            // A cancelled download only updates its state. No broadcast is sent for it.
            if ((uri != null) && (uri.length() > 0) && (this.service.cacheMap.contains(uri)))
            {
                this.service.cacheMap.setState(uri, CacheState.CANCELLED);
            }
        } else if ("com.obrenor.ammandevotionalsongs.FileDownloader.broadcast.ERROR".equals(action)) {
            String uri = intent.getStringExtra("com.obrenor.ammandevotionalsongs.extra.FROM_URI");
            if ((uri != null) && (uri.length() > 0) && (this.service.cacheMap.contains(uri)))
            {
                // The state is set before either broadcast goes out, so listeners already see
                // ERROR.
                this.service.cacheMap.setState(uri, CacheState.ERROR);
                String errorMessage = intent.getStringExtra("com.obrenor.ammandevotionalsongs.extra.ERROR_MESSAGE");
                // A non-empty error message goes out in the FILE extra. Without one, the generic
                // error broadcast with an empty FILE is sent.
                if ((errorMessage != null) && (errorMessage.length() > 0))
                    this.service.broadcastFileError(errorMessage);
                else
                    this.service.broadcastError();
            }
        }
    }
}
