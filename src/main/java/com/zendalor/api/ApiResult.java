package com.zendalor.api;

import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * The answer to a {@link ZendaLorApi} call that can be refused: the value
 * on success, or the {@link ApiFailure} and a detail on failure.
 *
 * @param <T> the value on success
 */
public final class ApiResult<T> {

  private final @Nullable T value;
  private final @Nullable ApiFailure failure;
  private final String detail;

  private ApiResult(
      final @Nullable T value,
      final @Nullable ApiFailure failure,
      final String detail) {
    this.value = value;
    this.failure = failure;
    this.detail = detail;
  }

  /**
   * A call that went through.
   *
   * @param value what it produced
   * @return a successful result
   */
  public static <T> ApiResult<T> ok(final T value) {
    return new ApiResult<>(Objects.requireNonNull(value, "value"), null, "");
  }

  /**
   * A call that was refused.
   *
   * @param failure why, as a category
   * @param detail the internal reason, for logs
   * @return a failed result
   */
  public static <T> ApiResult<T> err(final ApiFailure failure, final String detail) {
    return new ApiResult<>(
        null,
        Objects.requireNonNull(failure, "failure"),
        Objects.requireNonNull(detail, "detail"));
  }

  public boolean isSuccess() {
    return this.failure == null;
  }

  /**
   * The value, present only on success.
   *
   * @return the value, or empty when the call was refused
   */
  public Optional<T> value() {
    return Optional.ofNullable(this.value);
  }

  /**
   * The reason, present only on failure.
   *
   * @return the failure, or empty when the call went through
   */
  public Optional<ApiFailure> failure() {
    return Optional.ofNullable(this.failure);
  }

  /**
   * The detail of a failure.
   *
   * @return the detail, or an empty string on success
   */
  public String detail() {
    return this.detail;
  }
}
