package com.fenviren.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * One queued event row of table {@code event_queue}, kept until delivery deletes it or marks it
 * FAILED_PERMANENT.
 */
@Entity(tableName = "event_queue", indices = {@Index(value = {"state", "local_id"})})
public class DbEventEntity {

  @PrimaryKey(autoGenerate = true)
  @ColumnInfo(name = "local_id")
  public long localId;

  @NonNull
  @ColumnInfo(name = "payload")
  public String payload = "";

  @ColumnInfo(name = "created_at")
  public long createdAt;

  @ColumnInfo(name = "attempt_count")
  public int attemptCount;

  @Nullable
  @ColumnInfo(name = "last_error")
  public String lastError;

  @NonNull
  @ColumnInfo(name = "state")
  public String state = "PENDING";

  @ColumnInfo(name = "country_resolved")
  public boolean countryResolved;

  /** UTF-8 size of the payload, used by the writer to size its batches; not stored. */
  @Ignore
  public int payloadBytes;

  static DbEventEntity newPending(@NonNull String payload, int payloadBytes, boolean countryResolved) {
    DbEventEntity entity = new DbEventEntity();
    entity.payload = payload;
    entity.payloadBytes = payloadBytes;
    entity.countryResolved = countryResolved;
    entity.createdAt = System.currentTimeMillis();
    return entity;
  }
}
