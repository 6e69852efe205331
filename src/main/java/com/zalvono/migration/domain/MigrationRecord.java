/*
 * Holds one row of the migrations table: the migration's class name and the time, taken in UTC, at
 * which the migrator recorded its completed run-once step.
 */
package com.zalvono.migration.domain;

import java.time.ZonedDateTime;
import java.util.Objects;

/**
 * Migration record used to track manual migrations with the database.
 *
 */
public class MigrationRecord {
  public String name;

  public ZonedDateTime runInstant;

  /**
   * Leaves both fields null for the mapper to fill from a query row.
   */
  public MigrationRecord() {
  }

  public MigrationRecord(String name, ZonedDateTime runInstant) {
    this.name = name;
    this.runInstant = runInstant;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MigrationRecord that = (MigrationRecord) o;
    // ZonedDateTime equality also compares the zone, so the same instant stored with different
    // zones counts as unequal.
    return Objects.equals(name, that.name) && Objects.equals(runInstant, that.runInstant);
  }

  @Override
  public int hashCode() {

    return Objects.hash(name, runInstant);
  }
}
