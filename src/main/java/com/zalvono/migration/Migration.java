package com.zalvono.migration;

/**
 * Interface to implement for run once migrations.
 *
 */
public interface Migration {
  /**
   * Called on every application start up.
   *
   * @throws Exception On failure.
   */
  void cleanup() throws Exception;

  /**
   * Run once method to perform a migration, ie apply a change to the system that should not be run more than once.
   *
   * @throws Exception On failure.
   */
  void runOnce() throws Exception;
}
