package com.obrenor.ammandevotionalsongs;

public abstract class TrackInfoReader<Params> extends BackgroundTask<Params, Void, String[]> {
}
