/*
 * Checks that building an injector with the migration module runs each listed migration's runOnce
 * followed by its cleanup, in list order, against a fresh in-memory H2 database for each test.
 * Each successful run is recorded through MigrationMapper, so a later start only calls cleanup.
 * The test migrations append to the shared static calls list, and the tests compare that list with
 * the expected sequence. The lock test opens a second connection, both from inside a running
 * migration and after start returns, to see whether the Migrator's lock row is held.
 */
package com.zalvono.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.name.Names;
import com.zalvono.migration.domain.MigrationRecord;
import com.zalvono.migration.domain.service.MigrationMapper;
import com.zalvono.migration.guice.AbstractMigrationModule;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.ibatis.transaction.TransactionFactory;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mybatis.guice.datasource.builtin.PooledDataSourceProvider;

/**
 * Runs the migrations as a caller would, through the module and a new injector, against in-memory H2.
 *
 */
class MigratorTest {
  /**
   * Migrations reach the module only as classes, so they report through this static list;
   * createDatabase clears it before every test.
   */
  private static final List<String> calls = new ArrayList<>();
  /**
   * Static so that lockedElsewhere, called from inside a migration, reaches the same database as
   * the injector.
   */
  private static String url;

  static class First implements Migration {
    public void cleanup() {
      calls.add(getClass().getSimpleName() + ".cleanup");
    }

    public void runOnce() {
      calls.add(getClass().getSimpleName() + ".runOnce");
    }
  }

  /**
   * Adds nothing, but getSimpleName yields "Second", so its calls are told apart from First's.
   */
  static class Second extends First {
  }

  /**
   * Records runOnce before throwing, so the list shows the attempt happened even though it failed.
   */
  static class Failing extends First {
    @Override
    public void runOnce() {
      super.runOnce();
      throw new IllegalStateException("broken");
    }
  }

  static class TriesLock implements Migration {
    public void cleanup() {
    }

    public void runOnce() throws SQLException {
      // Runs inside runOnce, so the probe sees the lock as it is while the migration executes.
      calls.add("locked elsewhere: " + lockedElsewhere());
    }
  }

  @BeforeEach
  void createDatabase() throws SQLException {
    calls.clear();
    // A random name gives each test its own database; DB_CLOSE_DELAY=-1 keeps it alive after this
    // connection closes, so the injector's pool still sees the schema.
    url = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";
    try (Connection connection = DriverManager.getConnection(url)) {
      connection.createStatement().execute("RUNSCRIPT FROM 'classpath:com/zalvono/migration/schema.sql'");
    }
  }

  @Test
  void startRunsEachMigrationOnceThenCleanupInListOrderAndRecordsIt() {
    Instant before = Instant.now();
    MigrationMapper mapper = start(List.of(First.class, Second.class)).getInstance(MigrationMapper.class);
    Instant after = Instant.now();

    assertEquals(List.of("First.runOnce", "First.cleanup", "Second.runOnce", "Second.cleanup"), calls);
    MigrationRecord record = mapper.retrieveMigration(First.class.getName());
    assertEquals(First.class.getName(), record.name);
    // Before and after bracket the start call, so the recorded instant must fall between them.
    assertFalse(record.runInstant.toInstant().isBefore(before));
    assertFalse(record.runInstant.toInstant().isAfter(after));
    assertNotNull(mapper.retrieveMigration(Second.class.getName()));
    assertNull(mapper.retrieveMigration("never.Run"));
  }

  @Test
  void laterStartRunsOnlyCleanup() {
    start(List.of(First.class, Second.class));
    calls.clear();

    // Same url, so the records from the first start make both runOnce calls skip.
    start(List.of(First.class, Second.class));

    assertEquals(List.of("First.cleanup", "Second.cleanup"), calls);
  }

  @Test
  void failedMigrationLeavesNoRecordAndIsTriedAgain() {
    MigrationMapper mapper = start(List.of(Failing.class, Second.class)).getInstance(MigrationMapper.class);

    assertEquals(List.of("Failing.runOnce", "Second.runOnce", "Second.cleanup"), calls);
    assertNull(mapper.retrieveMigration(Failing.class.getName()));

    calls.clear();
    start(List.of(Failing.class, Second.class));

    // Failing has no record and runs again; Second has one, so only its cleanup runs;
    // Failing.cleanup never appears.
    assertEquals(List.of("Failing.runOnce", "Second.cleanup"), calls);
  }

  @Test
  void migrationsHoldTheLockUntilTheyFinish() throws SQLException {
    start(List.of(TriesLock.class));

    assertEquals(List.of("locked elsewhere: true"), calls);
    // Once start has returned, the lock row is free again.
    assertFalse(lockedElsewhere());
  }

  /**
   * Tries to take the Migrator's lock row from another connection, giving up at once.
   */
  private static boolean lockedElsewhere() throws SQLException {
    try (Connection connection = DriverManager.getConnection(url)) {
      connection.setAutoCommit(false);
      // Waits at most 100 ms; a row held by another transaction then surfaces as
      // SQLTimeoutException.
      connection.createStatement().execute("SET LOCK_TIMEOUT 100");
      PreparedStatement statement = connection.prepareStatement("SELECT type FROM locks WHERE type = ? FOR UPDATE");
      statement.setString(1, Migrator.class.getName());
      statement.executeQuery();
      // The FOR UPDATE query completed, so no other transaction held the row.
      return false;
    } catch (SQLTimeoutException e) {
      return true;
    }
  }

  /**
   * Builds the injector as the README's example does.
   */
  private static Injector start(List<Class<? extends Migration>> migrations) {
    return Guice.createInjector(new AbstractMigrationModule() {
      @Override
      protected void addMigrations(List<Class<? extends Migration>> list) {
        list.addAll(migrations);
      }
    }, new AbstractModule() {
      @Override
      protected void configure() {
        // Bound as named constants, which PooledDataSourceProvider and the MyBatis environment
        // read.
        Properties settings = new Properties();
        settings.setProperty("mybatis.environment.id", "test");
        settings.setProperty("JDBC.driver", "org.h2.Driver");
        settings.setProperty("JDBC.url", url);
        Names.bindProperties(binder(), settings);
        bind(DataSource.class).toProvider(PooledDataSourceProvider.class);
        bind(TransactionFactory.class).to(JdbcTransactionFactory.class);
      }
    });
  }
}
