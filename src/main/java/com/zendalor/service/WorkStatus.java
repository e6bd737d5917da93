package com.zendalor.service;

import java.util.Objects;

/**
 * A prisoner's current task detail.
 *
 * @param taskKey key of the task
 * @param displayKey message key for the task's display name
 * @param done blocks counted so far
 * @param required total amount for the detail
 * @param reduction fraction of the sentence this detail pays on a full count
 */
public record WorkStatus(String taskKey, String displayKey, int done, int required, double reduction) {

  /**
   * Only the keys are checked; counts and reduction are kept as given.
   */
  public WorkStatus {
    Objects.requireNonNull(taskKey, "taskKey");
    Objects.requireNonNull(displayKey, "displayKey");
  }
}
