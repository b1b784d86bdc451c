/*
 * Implements the abstract database for its single event_queue table: it plugs a schema delegate
 * into an SQLite open helper, tracks changes to event_queue, empties the table on demand and
 * creates the DAO lazily. On open, the delegate creates the table and its (state, local_id) index
 * if they are missing. It then checks the on-disk schema against the expected columns and index,
 * and forwards create, open and destructive-migration events to any registered callbacks. The
 * delegate version 2 has to match the @Database version, and no automatic migrations exist, so
 * upgrades rely on the migration added in the builder.
 */
package com.fenviren.sdk;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FenvirenDatabase_Impl extends FenvirenDatabase {
  private volatile DbEventDao _dbEventDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The version and the two hash strings let the open helper tell whether the file on disk
    // matches this schema; the first hash is also the value written into room_master_table on
    // creation.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `event_queue` (`local_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `payload` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `attempt_count` INTEGER NOT NULL, `last_error` TEXT, `state` TEXT NOT NULL, `country_resolved` INTEGER NOT NULL)");
        // The composite index on state then local_id serves the DAO reads that filter on state and
        // order by local_id.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_event_queue_state_local_id` ON `event_queue` (`state`, `local_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '39dd54f60f6075b4662b0c49f6d3c106')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `event_queue`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase _db) {
        // The database reference is stored and change tracking set up before callbacks are
        // forwarded, so callbacks run against a fully initialised database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase _db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase _db) {
        // Describes the expected event_queue: local_id is the only primary-key column (position 1,
        // the rest 0), last_error is the only nullable column, and there are no foreign keys.
        final HashMap<String, TableInfo.Column> _columnsEventQueue = new HashMap<String, TableInfo.Column>(7);
        _columnsEventQueue.put("local_id", new TableInfo.Column("local_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventQueue.put("payload", new TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventQueue.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventQueue.put("attempt_count", new TableInfo.Column("attempt_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventQueue.put("last_error", new TableInfo.Column("last_error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventQueue.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventQueue.put("country_resolved", new TableInfo.Column("country_resolved", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEventQueue = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEventQueue = new HashSet<TableInfo.Index>(1);
        _indicesEventQueue.add(new TableInfo.Index("index_event_queue_state_local_id", false, Arrays.asList("state", "local_id"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoEventQueue = new TableInfo("event_queue", _columnsEventQueue, _foreignKeysEventQueue, _indicesEventQueue);
        final TableInfo _existingEventQueue = TableInfo.read(_db, "event_queue");
        // A difference in columns, types, nullability or indexes fails validation, and the message
        // carries both the expected and the found descriptions so the mismatch can be read off.
        if (!_infoEventQueue.equals(_existingEventQueue)) {
          return new RoomOpenHelper.ValidationResult(false, "event_queue(com.fenviren.sdk.DbEventEntity).\n"
                  + " Expected:\n" + _infoEventQueue + "\n"
                  + " Found:\n" + _existingEventQueue);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "39dd54f60f6075b4662b0c49f6d3c106", "ad9ba506ff7947936bebd1013f345ce7");
    // The configured factory builds the helper with this database's file name and the callback
    // above, so create, upgrade and open handling all run through the delegate.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only event_queue is observed; there are no shadow or view tables to map.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "event_queue");
  }

  @Override
  public void clearAllTables() {
    // Clearing does disk work, so it refuses to run on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `event_queue`");
      super.setTransactionSuccessful();
    } finally {
      // The checkpoint and VACUUM sit in finally, after the transaction ends, so they run even if
      // the delete throws. VACUUM is skipped while a transaction is still open on the connection,
      // because SQLite will not vacuum inside one.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The DAO's converter requirements come from DbEventDao_Impl; the map has no other entries.
    _typeConvertersMap.put(DbEventDao.class, DbEventDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    return Arrays.asList();
  }

  @Override
  public DbEventDao eventDao() {
    // Double-checked creation under this instance's lock gives every caller the same DAO object.
    // The volatile field lets the unlocked fast path see a fully built instance.
    if (_dbEventDao != null) {
      return _dbEventDao;
    } else {
      synchronized(this) {
        if(_dbEventDao == null) {
          _dbEventDao = new DbEventDao_Impl(this);
        }
        return _dbEventDao;
      }
    }
  }
}
