package com.zalvono.migration.domain.service;

import com.zalvono.migration.domain.MigrationRecord;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * Migration operations.
 *
 */
public interface MigrationMapper {
  /**
   * Creates a migration record.
   *
   * @param migrationRecord The migration record to create.
   */
  @Insert("INSERT into migrations (name, run_instant) VALUES(#{migration.name}, #{migration.runInstant})")
  void create(@Param("migration") MigrationRecord migrationRecord);

  /**
   * Lock locks table, so only one can be written at a time.
   *
   * @return Irrelevant return value.
   */
  @Select("SELECT type FROM locks WHERE type = 'com.zalvono.migration.Migrator' FOR UPDATE")
  String lock();

  /**
   * Retrieves a migration record if one exists, otherwise null is returned.
   *
   * @param name Name of migration.
   * @return Migration record if exists, otherwise null.
   */
  @Select("SELECT name, run_instant FROM migrations WHERE name = #{name}")
  MigrationRecord retrieveMigration(String name);
}
