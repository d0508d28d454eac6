package com.dravitro.smartalarm.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.text.TextUtils;

import com.dravitro.smartalarm.provider.query.AlarmContract;
import com.dravitro.smartalarm.provider.query.FavoriteMusicTracks;
import com.dravitro.smartalarm.provider.query.MusicBundles;
import com.dravitro.smartalarm.provider.query.MusicTracks;
import com.dravitro.smartalarm.provider.query.SleepPhaseTable;
import com.dravitro.smartalarm.provider.query.SleepRecordTable;
import com.dravitro.smartalarm.provider.query.SleepSoundTable;
import com.dravitro.smartalarm.provider.query.WeatherContract;

import java.io.File;
import java.util.function.UnaryOperator;

/**
 * The app database. A fresh database is built by upgrading from version 0.
 */
public class DbHelper extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 4;
	private static final String DATABASE_NAME = "smartalarm.sqlite";

	/**
	 * The favourites seed holds android.resource:// URIs, so its statements are split on a token
	 * that neither its SQL nor its resource strings contain.
	 */
	private static final String SEED_DELIMITER = ";;";

	private final Context context;

	public DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * The sleep_sound cleanup trigger calls _DELETE_FILE. The platform's own function removes only
	 * files on external storage, so where the platform allows it the app registers one that
	 * removes the sound file wherever the recorder put it.
	 */
	@Override
	public void onConfigure(SQLiteDatabase db) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			db.setCustomScalarFunction("_DELETE_FILE", new UnaryOperator<String>() {
				@Override
				public String apply(String path) {
					if (path != null) {
						new File(path).delete();
					}
					return null;
				}
			});
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		onUpgrade(db, 0, DATABASE_VERSION);
	}

	/**
	 * The order matters: the favourites seed points at the music_track ids that the track seed
	 * gives, and the alarm seed at the same tracks.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		execSQL(db, SleepRecordTable.getSchema(oldVersion, newVersion), "//");
		execSQL(db, SleepPhaseTable.getSchema(oldVersion, newVersion), "//");
		execSQL(db, SleepSoundTable.getSchema(oldVersion, newVersion), "//");
		execSQL(db, MusicBundles.getSchemaSql(oldVersion, newVersion), "//");
		execSQL(db, MusicTracks.getSchemaSql(oldVersion, newVersion), "//");
		execSQL(db, FavoriteMusicTracks.getUpgradeSql(oldVersion, newVersion, context, SEED_DELIMITER), SEED_DELIMITER);
		execSQL(db, WeatherContract.getSchemaForVersion(oldVersion, newVersion), "//");
		execSQL(db, AlarmContract.getSchemaSql(oldVersion, newVersion), "//");
		if (oldVersion == 0) {
			AlarmContract.insertDefaults(db, context);
		}
	}

	private static void execSQL(SQLiteDatabase db, String sql, String token) {
		if (TextUtils.isEmpty(sql)) {
			return;
		}
		for (String part : sql.split(token)) {
			if (!TextUtils.isEmpty(part.trim())) {
				db.execSQL(part.trim());
			}
		}
	}
}
