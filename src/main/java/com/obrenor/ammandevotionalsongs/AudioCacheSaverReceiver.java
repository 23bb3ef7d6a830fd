/*
 * Applies AudioCacheSaver's broadcasts to AudioCacheService. The service is marked saving while
 * savingFileName names the file in flight, and a cache switch asked for meanwhile waits in
 * pendingFileName. Whichever result arrives for that file clears the saving state and then starts
 * the waiting load.
 */
package com.obrenor.ammandevotionalsongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheSaverReceiver(AudioCacheService service)
    {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Saved, cancelled and error all end the save the same way: the flags are cleared and any
        // pending load goes ahead, so a failed save never blocks a switch to another cache file.
        if ("com.obrenor.ammandevotionalsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String fileName = intent.getStringExtra("com.obrenor.ammandevotionalsongs.extra.FILENAME");
            // Only the result for the file currently being saved counts. A late or foreign result
            // is ignored and leaves the saving state alone.
            if ((fileName != null) && (fileName.equals(this.service.savingFileName)))
            {
                // Listeners are told of the save before the saving flag is cleared.
                this.service.broadcastSaved(fileName);
                this.service.saving = false;
                this.service.savingFileName = "";
                // savingFileName is already cleared here, so loadCache is not blocked by its
                // duplicate-name check. loadCache clears pendingFileName itself when it matches,
                // so clearing it again afterwards is harmless.
                if ((this.service.pendingFileName != null) && (this.service.pendingFileName.length() > 0))
                {
                    this.service.loadCache(this.service.pendingFileName);
                    this.service.pendingFileName = "";
                }
            }
        } else if ("com.obrenor.ammandevotionalsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.obrenor.ammandevotionalsongs.extra.FILENAME");
            if ((fileName != null) && (fileName.equals(this.service.savingFileName)))
            {
                this.service.broadcastCancelled(fileName);
                this.service.saving = false;
                this.service.savingFileName = "";
                if ((this.service.pendingFileName != null) && (this.service.pendingFileName.length() > 0))
                {
                    this.service.loadCache(this.service.pendingFileName);
                    this.service.pendingFileName = "";
                }
            }
        } else if ("com.obrenor.ammandevotionalsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.obrenor.ammandevotionalsongs.extra.FILENAME");
            if ((fileName != null) && (fileName.equals(this.service.savingFileName)))
            {
                // broadcastError carries no file name, unlike the saved and cancelled reports.
                this.service.broadcastError();
                this.service.saving = false;
                this.service.savingFileName = "";
                if ((this.service.pendingFileName != null) && (this.service.pendingFileName.length() > 0))
                {
                    // Example: a switch to file B was asked for while A was saving, which left B
                    // in pendingFileName; A's error result now starts loading B and then clears
                    // the pending name.
                    this.service.loadCache(this.service.pendingFileName);
                    this.service.pendingFileName = "";
                }
            }
        }
    }
}
