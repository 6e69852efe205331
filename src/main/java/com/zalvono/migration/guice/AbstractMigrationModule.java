/*
 * Configures MyBatis with the migration mapper and gathers the migration classes from a subclass,
 * then binds that list for the migrator. Because the migrator is an eager singleton, all
 * migrations run while the injector is being built.
 */
package com.zalvono.migration.guice;

import com.google.inject.TypeLiteral;
import com.zalvono.migration.Migration;
import com.zalvono.migration.Migrator;
import com.zalvono.migration.domain.service.MigrationMapper;

import java.util.ArrayList;
import java.util.List;

import org.mybatis.guice.MyBatisModule;

/**
 * Guice module for initializing migration mappers and providers.
 *
 */
public abstract class AbstractMigrationModule extends MyBatisModule {
  /**
   * Subclasses append their migration classes here, and the order they are added in is the order
   * they run in.
   */
  protected abstract void addMigrations(List<Class<? extends Migration>> migrations);

  @Override
  protected void initialize() {
    addMapperClass(MigrationMapper.class);
    // Maps the run_instant column onto MigrationRecord.runInstant.
    mapUnderscoreToCamelCase(true);

    List<Class<? extends Migration>> migrations = new ArrayList<>();
    addMigrations(migrations);
    // The anonymous TypeLiteral keeps the full generic type, so this binding matches the
    // migrator's List parameter.
    bind(new TypeLiteral<List<Class<? extends Migration>>>() {
    }).toInstance(migrations);

    bind(Migrator.class).asEagerSingleton();
  }
}
