/*
 * Holds a local queue of event payloads in the event_queue table, moving rows from PENDING to
 * FAILED_PERMANENT or deleting them by local_id. Every read returns only PENDING rows, oldest
 * first by ascending local_id. The attempt-limited reads hide rows that have used up their
 * retries, and the resolved/unresolved pair further splits them on country_resolved.
 */
package com.fenviren.sdk;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DbEventDao {

  @Insert
  void insertAll(List<DbEventEntity> events);

  @Query("SELECT * FROM event_queue WHERE state = 'PENDING' ORDER BY local_id ASC LIMIT :limit")
  List<DbEventEntity> getOldestPending(int limit);

  @Query("DELETE FROM event_queue WHERE local_id = :localId")
  void deleteById(long localId);

  @Query("DELETE FROM event_queue WHERE local_id IN (:localIds)")
  void deleteByIds(List<Long> localIds);

  /**
   * State stays PENDING, so the row keeps coming back until attempt_count reaches the caller's
   * maxAttempts. With maxAttempts 3, a row at 2 is still fetched; this raises it to 3, after which
   * the filtered reads skip it while countPending still counts it.
   */
  @Query("UPDATE event_queue SET attempt_count = attempt_count + 1, last_error = :error WHERE local_id = :localId")
  void recordFailedAttempt(long localId, String error);

  @Query("UPDATE event_queue SET state = 'FAILED_PERMANENT', last_error = :error WHERE local_id = :localId")
  void markPermanentFailed(long localId, String error);

  @Query("SELECT COUNT(*) FROM event_queue WHERE state = 'PENDING'")
  int countPending();

  @Query("SELECT * FROM event_queue WHERE state = 'PENDING' AND attempt_count < :maxAttempts ORDER BY local_id ASC LIMIT :limit")
  List<DbEventEntity> getPendingBelowMaxAttempts(int limit, int maxAttempts);

  @Query("UPDATE event_queue SET attempt_count = attempt_count + 1, last_error = :error WHERE local_id IN (:localIds)")
  void recordFailedAttemptBulk(List<Long> localIds, String error);

  @Query("UPDATE event_queue SET state = 'FAILED_PERMANENT', last_error = :error WHERE local_id IN (:localIds)")
  void markPermanentFailedBulk(List<Long> localIds, String error);

  @Query("SELECT * FROM event_queue WHERE state = 'PENDING' AND country_resolved = 1 AND attempt_count < :maxAttempts ORDER BY local_id ASC LIMIT :limit")
  List<DbEventEntity> getPendingResolved(int limit, int maxAttempts);

  @Query("SELECT * FROM event_queue WHERE state = 'PENDING' AND country_resolved = 0 AND attempt_count < :maxAttempts ORDER BY local_id ASC LIMIT :limit")
  List<DbEventEntity> getPendingUnresolved(int limit, int maxAttempts);
}
