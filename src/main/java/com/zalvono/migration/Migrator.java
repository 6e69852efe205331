/*
 * Runs each listed migration class's one-time step at most once, recording it by class name, and
 * runs its cleanup step on every start. The work happens inside the constructor, so creating the
 * singleton performs the migrations. The mapper provides the lock, the lookup of an existing
 * record and the insert of a new one.
 */
package com.zalvono.migration;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.zalvono.migration.domain.MigrationRecord;
import com.zalvono.migration.domain.service.MigrationMapper;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;

import org.mybatis.guice.transactional.Transactional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manual database migration that tracks what migrations have run.
 *
 */
@Singleton
public class Migrator {
  private static final Logger logger = LoggerFactory.getLogger(Migrator.class);

  @Inject
  public Migrator(List<Class<? extends Migration>> migrations, Injector injector, MigrationMapper migrationMapper) {
    runMigrations(migrations, injector, migrationMapper);
  }

  /**
   * Migrations are processed in list order, and the lock is taken before any record is read.
   */
  @Transactional
  public void runMigrations(List<Class<? extends Migration>> migrations, Injector injector, MigrationMapper migrationMapper) {
    // Lock the table to ensure only one node is running the migrations
    migrationMapper.lock();

    for (Class<? extends Migration> migrationClass : migrations) {
      String className = migrationClass.getName();

      // Any failure, even an Error, is only logged and the loop moves on to the next class. If
      // runOnce throws, no record is written and its cleanup is skipped, so that migration is
      // tried again on the next start.
      try {
        Migration migration = injector.getInstance(migrationClass);
        MigrationRecord migrationRecord = migrationMapper.retrieveMigration(className);

        if (migrationRecord == null) {
          logger.info("Run Once [" + className + "]");
          migration.runOnce();

          // The record is only written after runOnce returns normally.
          migrationMapper.create(new MigrationRecord(className, ZonedDateTime.now(ZoneOffset.UTC)));
        }

        if (migrationRecord == null) {
          logger.info("Run Cleanup [" + className + "]");
        } else {
          logger.debug("Run Cleanup [" + className + "]");
        }
        // Cleanup runs whether the migration ran just now or was already recorded.
        migration.cleanup();
      } catch (Throwable t) {
        logger.error("Unable to run migration [" + className + "]", t);
      }
    }
  }
}
