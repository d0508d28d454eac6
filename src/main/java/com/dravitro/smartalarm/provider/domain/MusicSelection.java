/*
 * Builds a track and a bundle from the same cursor row, passing the ringtone source only to the
 * track builder; both results are final once the constructor finishes.
 */
package com.dravitro.smartalarm.provider.domain;

import android.database.Cursor;

import com.dravitro.smartalarm.constants.RingtoneSource;

public class MusicSelection {

    public final MusicTrack track;
    public final MusicBundle bundle;

    public MusicSelection(Cursor cursor, RingtoneSource source) {
        final MusicTrack.MusicTrackBuilder trackBuilder = new MusicTrack.MusicTrackBuilder(source, cursor);
        track = trackBuilder.build();
        final MusicBundle.MusicBundleBuilder bundleBuilder = new MusicBundle.MusicBundleBuilder(cursor);
        bundle = bundleBuilder.build();
    }
}
