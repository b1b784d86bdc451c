/*
 * Opens one shared Room database file that holds the event queue and hands out its DAO. A version
 * 1 file is upgraded in place by adding the country_resolved column.
 */
package com.fenviren.sdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@Database(entities = {DbEventEntity.class}, version = 2, exportSchema = false)
public abstract class FenvirenDatabase extends RoomDatabase {

  private static volatile FenvirenDatabase instance;

  public abstract DbEventDao eventDao();

  // Double-checked locking on the volatile field builds the database at most once per process. The
  // builder gets the application context, so the singleton keeps that context rather than the
  // caller's.
  static FenvirenDatabase getInstance(Context context) {
    if (instance == null) {
      synchronized (FenvirenDatabase.class) {
        if (instance == null) {
          instance =
              Room.databaseBuilder(
                      context.getApplicationContext(),
                      FenvirenDatabase.class,
                      "fenviren_events.db")
                  .addMigrations(MIGRATION_1_2)
                  .build();
        }
      }
    }
    return instance;
  }

  static final Migration MIGRATION_1_2 =
      new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
          // Existing rows get 0, so after the upgrade they are returned by the unresolved queries.
          database.execSQL(
              "ALTER TABLE event_queue ADD COLUMN country_resolved INTEGER NOT NULL DEFAULT 0");
        }
      };
}
