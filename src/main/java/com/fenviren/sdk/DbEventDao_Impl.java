package com.fenviren.sdk;

import android.database.Cursor;
import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.lang.Class;
import java.lang.Long;
import java.lang.Override;
import java.lang.String;
import java.lang.StringBuilder;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.annotation.processing.Generated;

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation"})
public final class DbEventDao_Impl implements DbEventDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DbEventEntity> __insertionAdapterOfDbEventEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  private final SharedSQLiteStatement __preparedStmtOfRecordFailedAttempt;

  private final SharedSQLiteStatement __preparedStmtOfMarkPermanentFailed;

  public DbEventDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDbEventEntity = new EntityInsertionAdapter<DbEventEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR ABORT INTO `event_queue` (`local_id`,`payload`,`created_at`,`attempt_count`,`last_error`,`state`,`country_resolved`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final DbEventEntity entity) {
        statement.bindLong(1, entity.localId);
        if (entity.payload == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.payload);
        }
        statement.bindLong(3, entity.createdAt);
        statement.bindLong(4, entity.attemptCount);
        if (entity.lastError == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.lastError);
        }
        if (entity.state == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.state);
        }
        final int _tmp = entity.countryResolved ? 1 : 0;
        statement.bindLong(7, _tmp);
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM event_queue WHERE local_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRecordFailedAttempt = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE event_queue SET attempt_count = attempt_count + 1, last_error = ? WHERE local_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkPermanentFailed = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE event_queue SET state = 'FAILED_PERMANENT', last_error = ? WHERE local_id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final List<DbEventEntity> events) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDbEventEntity.insert(events);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteById(final long localId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, localId);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public void recordFailedAttempt(final long localId, final String error) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRecordFailedAttempt.acquire();
    int _argIndex = 1;
    if (error == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, error);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, localId);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfRecordFailedAttempt.release(_stmt);
    }
  }

  @Override
  public void markPermanentFailed(final long localId, final String error) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkPermanentFailed.acquire();
    int _argIndex = 1;
    if (error == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, error);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, localId);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfMarkPermanentFailed.release(_stmt);
    }
  }

  @Override
  public List<DbEventEntity> getOldestPending(final int limit) {
    final String _sql = "SELECT * FROM event_queue WHERE state = 'PENDING' ORDER BY local_id ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "local_id");
      final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attempt_count");
      final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfCountryResolved = CursorUtil.getColumnIndexOrThrow(_cursor, "country_resolved");
      final List<DbEventEntity> _result = new ArrayList<DbEventEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DbEventEntity _item;
        _item = new DbEventEntity();
        _item.localId = _cursor.getLong(_cursorIndexOfLocalId);
        if (_cursor.isNull(_cursorIndexOfPayload)) {
          _item.payload = null;
        } else {
          _item.payload = _cursor.getString(_cursorIndexOfPayload);
        }
        _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        _item.attemptCount = _cursor.getInt(_cursorIndexOfAttemptCount);
        if (_cursor.isNull(_cursorIndexOfLastError)) {
          _item.lastError = null;
        } else {
          _item.lastError = _cursor.getString(_cursorIndexOfLastError);
        }
        if (_cursor.isNull(_cursorIndexOfState)) {
          _item.state = null;
        } else {
          _item.state = _cursor.getString(_cursorIndexOfState);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCountryResolved);
        _item.countryResolved = _tmp != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int countPending() {
    final String _sql = "SELECT COUNT(*) FROM event_queue WHERE state = 'PENDING'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DbEventEntity> getPendingBelowMaxAttempts(final int limit, final int maxAttempts) {
    final String _sql = "SELECT * FROM event_queue WHERE state = 'PENDING' AND attempt_count < ? ORDER BY local_id ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, maxAttempts);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "local_id");
      final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attempt_count");
      final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfCountryResolved = CursorUtil.getColumnIndexOrThrow(_cursor, "country_resolved");
      final List<DbEventEntity> _result = new ArrayList<DbEventEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DbEventEntity _item;
        _item = new DbEventEntity();
        _item.localId = _cursor.getLong(_cursorIndexOfLocalId);
        if (_cursor.isNull(_cursorIndexOfPayload)) {
          _item.payload = null;
        } else {
          _item.payload = _cursor.getString(_cursorIndexOfPayload);
        }
        _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        _item.attemptCount = _cursor.getInt(_cursorIndexOfAttemptCount);
        if (_cursor.isNull(_cursorIndexOfLastError)) {
          _item.lastError = null;
        } else {
          _item.lastError = _cursor.getString(_cursorIndexOfLastError);
        }
        if (_cursor.isNull(_cursorIndexOfState)) {
          _item.state = null;
        } else {
          _item.state = _cursor.getString(_cursorIndexOfState);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCountryResolved);
        _item.countryResolved = _tmp != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DbEventEntity> getPendingResolved(final int limit, final int maxAttempts) {
    final String _sql = "SELECT * FROM event_queue WHERE state = 'PENDING' AND country_resolved = 1 AND attempt_count < ? ORDER BY local_id ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, maxAttempts);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "local_id");
      final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attempt_count");
      final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfCountryResolved = CursorUtil.getColumnIndexOrThrow(_cursor, "country_resolved");
      final List<DbEventEntity> _result = new ArrayList<DbEventEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DbEventEntity _item;
        _item = new DbEventEntity();
        _item.localId = _cursor.getLong(_cursorIndexOfLocalId);
        if (_cursor.isNull(_cursorIndexOfPayload)) {
          _item.payload = null;
        } else {
          _item.payload = _cursor.getString(_cursorIndexOfPayload);
        }
        _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        _item.attemptCount = _cursor.getInt(_cursorIndexOfAttemptCount);
        if (_cursor.isNull(_cursorIndexOfLastError)) {
          _item.lastError = null;
        } else {
          _item.lastError = _cursor.getString(_cursorIndexOfLastError);
        }
        if (_cursor.isNull(_cursorIndexOfState)) {
          _item.state = null;
        } else {
          _item.state = _cursor.getString(_cursorIndexOfState);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCountryResolved);
        _item.countryResolved = _tmp != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DbEventEntity> getPendingUnresolved(final int limit, final int maxAttempts) {
    final String _sql = "SELECT * FROM event_queue WHERE state = 'PENDING' AND country_resolved = 0 AND attempt_count < ? ORDER BY local_id ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, maxAttempts);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "local_id");
      final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attempt_count");
      final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfCountryResolved = CursorUtil.getColumnIndexOrThrow(_cursor, "country_resolved");
      final List<DbEventEntity> _result = new ArrayList<DbEventEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DbEventEntity _item;
        _item = new DbEventEntity();
        _item.localId = _cursor.getLong(_cursorIndexOfLocalId);
        if (_cursor.isNull(_cursorIndexOfPayload)) {
          _item.payload = null;
        } else {
          _item.payload = _cursor.getString(_cursorIndexOfPayload);
        }
        _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        _item.attemptCount = _cursor.getInt(_cursorIndexOfAttemptCount);
        if (_cursor.isNull(_cursorIndexOfLastError)) {
          _item.lastError = null;
        } else {
          _item.lastError = _cursor.getString(_cursorIndexOfLastError);
        }
        if (_cursor.isNull(_cursorIndexOfState)) {
          _item.state = null;
        } else {
          _item.state = _cursor.getString(_cursorIndexOfState);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCountryResolved);
        _item.countryResolved = _tmp != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteByIds(final List<Long> localIds) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM event_queue WHERE local_id IN (");
    final int _inputSize = localIds == null ? 1 : localIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    if (localIds == null) {
      _stmt.bindNull(_argIndex);
    } else {
      for (Long _item : localIds) {
        if (_item == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, _item);
        }
        _argIndex++;
      }
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void recordFailedAttemptBulk(final List<Long> localIds, final String error) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE event_queue SET attempt_count = attempt_count + 1, last_error = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" WHERE local_id IN (");
    final int _inputSize = localIds == null ? 1 : localIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    if (error == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, error);
    }
    _argIndex = 2;
    if (localIds == null) {
      _stmt.bindNull(_argIndex);
    } else {
      for (Long _item : localIds) {
        if (_item == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, _item);
        }
        _argIndex++;
      }
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void markPermanentFailedBulk(final List<Long> localIds, final String error) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE event_queue SET state = 'FAILED_PERMANENT', last_error = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" WHERE local_id IN (");
    final int _inputSize = localIds == null ? 1 : localIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    if (error == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, error);
    }
    _argIndex = 2;
    if (localIds == null) {
      _stmt.bindNull(_argIndex);
    } else {
      for (Long _item : localIds) {
        if (_item == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, _item);
        }
        _argIndex++;
      }
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
